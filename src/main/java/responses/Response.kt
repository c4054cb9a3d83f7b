package responses

/** A response that completes a pending future. */
class Response
