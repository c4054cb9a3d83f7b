package snapshots

import mutation.Mutation

/** The changed documents of a view: each key with its latest local mutation, or null. */
class ViewSnapshot(val changes: Map<String, Mutation?>)
