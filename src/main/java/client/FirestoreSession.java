package client;

import auth.User;
import bridge.RemoteStore;
import local.AsyncQueue;
import local.LocalStore;

/**
 * One Firestore client: its sync engine, local store and event manager, built for a first user.
 * Written in Java so that syncEngine, null until a client has one, keeps the platform type that
 * kind 19 checks against null and kind 18 reads directly.
 */
public class FirestoreSession {
    public SyncEngine syncEngine;
    public final LocalStore localStore;
    public final EventManager eventManager = new EventManager();

    public FirestoreSession(User user) {
        AsyncQueue queue = new AsyncQueue();
        localStore = new LocalStore(queue, user);
        syncEngine = new SyncEngine(new ComponentHolder(localStore, queue, eventManager), new RemoteStore(), user);
    }
}
