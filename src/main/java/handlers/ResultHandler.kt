package handlers

import results.ResultCallback

/** Hands out the current result sink each time it is asked; the sink may be replaced. */
class ResultHandler<T>(var sink: ResultCallback<T>) {
    fun handler() = sink
}
