package channels

import results.ResultCallback

/** Holds the result sink of a channel call. */
class ChannelResultHolder<T>(val result: ResultCallback<T>)
