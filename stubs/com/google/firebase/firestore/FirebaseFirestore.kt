// Stand-in for the Firestore SDK's entry class: only the parts that terminating the client needs.
package com.google.firebase.firestore

import client.FirestoreSession
import local.AsyncQueue

class FirebaseFirestore(
    @JvmField val client: FirestoreSession,
    @JvmField val asyncQueue: AsyncQueue,
    @JvmField val databaseId: String
)
