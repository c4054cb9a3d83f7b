package mutation

/** A local write to the document under key. */
class Mutation(val key: String)

/** Mutations queued together under one batch id. */
class MutationBatch(val batchId: Int, val mutations: List<Mutation>)
