/*
 * Defines the Binder call contract between a client and the player service, with two halves that
 * must mirror each other exactly. On the service side, the Stub's onTransact switches on the
 * transaction code, checks the interface token, reads the arguments in a fixed order and calls the
 * abstract method. It then writes a no-exception header followed by any result. On the client
 * side, each Proxy method writes the token and the arguments in that same order, makes a blocking
 * transact call, reads the header and then the result. asInterface chooses between a direct local
 * object and a Proxy, so any change to an argument's order or type must be made in both halves at
 * once.
 */
package com.solrivan.abp.trial;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of MediaPlayerService: the player screen drives the service through it.
 * Same shape as IRemoteServiceCallback (a Stub that the service extends, a Proxy for a remote
 * caller).
 */
public interface MPSInterface extends IInterface {

    /**
     * Binder stub of the service. MediaPlayerService implements the methods, and remote callers
     * reach them through Proxy.
     */
    public static abstract class Stub extends Binder implements MPSInterface {
        /**
         * The interface token for every call. Proxy writes it with writeInterfaceToken, and each
         * case in onTransact checks it with enforceInterface, which throws a SecurityException on
         * a mismatch. attachInterface and queryLocalInterface also use it as the lookup key, so
         * both sides must hold the identical string.
         */
        private static final String DESCRIPTOR = "com.solrivan.abp.trial.MPSInterface";

        /**
         * Each method gets its own code as an offset from FIRST_CALL_TRANSACTION, which is 1, so
         * setBook is 1 and onAppResume is 20. The Proxy sends these constants and the switch in
         * onTransact matches them. Codes must stay unique and agree on both ends, or a call
         * reaches the wrong method and its arguments are misread.
         */
        static final int TRANSACTION_setBook = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setPlaySpeed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getPlaySpeed = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isPlaySpeedSupported = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPauseSource = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_updateConfigurationData = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_playChapter = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_signal = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getBook = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getPositionInBook = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_shutdown = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_getCurrentPosition = IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 16;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 17;
        static final int TRANSACTION_setVolume = IBinder.FIRST_CALL_TRANSACTION + 18;
        static final int TRANSACTION_onAppResume = IBinder.FIRST_CALL_TRANSACTION + 19;

        /**
         * Attaching this object under DESCRIPTOR lets queryLocalInterface return it to callers in
         * the same process. asInterface then hands back this Stub itself, and calls skip parceling
         * entirely.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an MPSInterface, generating a proxy if needed.
         */
        public static MPSInterface asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before using it.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only when the binder lives in this process,
            // which makes the calls plain Java calls. Otherwise, or when the attached object is
            // not an MPSInterface, a new Proxy wraps the binder and every call becomes a
            // transaction.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return (iin != null && iin instanceof MPSInterface) ? (MPSInterface) iin : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is itself the Binder, so it returns itself when the service hands out its
            // binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For calls from another process, this runs on one of the service process's binder
            // threads, not the main thread. Returning true tells the framework that the code was
            // handled.
            switch (code) {
                // This is a framework query for the descriptor, so it is answered without
                // enforceInterface and without a no-exception header.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_setBook: {
                    // The token check comes first because the Proxy wrote the token before any
                    // argument, and it moves the read position past it.
                    data.enforceInterface(DESCRIPTOR);
                    // The six reads must follow Proxy.setBook's write order exactly: key, stream,
                    // title, author, speed, bytes. Swapping two int reads would not fail; it would
                    // silently exchange the values.
                    int key = data.readInt();
                    int audioStream = data.readInt();
                    String title = data.readString();
                    String author = data.readString();
                    double speed = data.readDouble();
                    // createByteArray returns null when the Proxy wrote a null array, so the
                    // implementation may receive null here. An empty array arrives as a
                    // zero-length array.
                    byte[] serializedChaptersData = data.createByteArray();
                    this.setBook(key, audioStream, title, author, speed, serializedChaptersData);
                    // The no-exception header goes into the reply before any result, because the
                    // Proxy's readException consumes it before reading a value. Void methods send
                    // only this header.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setPlaySpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    double speed = data.readDouble();
                    // The returned speed is what the service reports it now uses, which may differ
                    // from the requested one. It goes back after the header, so a request of 1.5
                    // gives whatever value setPlaySpeed returns.
                    double result = this.setPlaySpeed(speed);
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }
                case TRANSACTION_getPlaySpeed: {
                    data.enforceInterface(DESCRIPTOR);
                    double result = this.getPlaySpeed();
                    reply.writeNoException();
                    reply.writeDouble(result);
                    return true;
                }
                case TRANSACTION_isPlaySpeedSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isPlaySpeedSupported();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false. The Proxy decodes
                    // them with != 0, so any nonzero value reads as true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getPauseSource: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getPauseSource();
                    reply.writeNoException();
                    // writeString accepts null, and the Proxy's readString gives null back, so a
                    // null pause source survives the round trip.
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_updateConfigurationData: {
                    data.enforceInterface(DESCRIPTOR);
                    this.updateConfigurationData();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_playChapter: {
                    data.enforceInterface(DESCRIPTOR);
                    // The index, position and flag are read in the order Proxy.playChapter writes
                    // them. The flag comes last, as an int turned back into a boolean.
                    int index = data.readInt();
                    int positionInChapter = data.readInt();
                    boolean play = data.readInt() != 0;
                    this.playChapter(index, positionInChapter, play);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signal: {
                    data.enforceInterface(DESCRIPTOR);
                    // The signal string is passed straight to the implementation, and may be null
                    // if the caller sent null.
                    String signal = data.readString();
                    this.signal(signal);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getBook: {
                    data.enforceInterface(DESCRIPTOR);
                    // The book key is sent back as a single int after the header.
                    int result = this.getBook();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_getPositionInBook: {
                    data.enforceInterface(DESCRIPTOR);
                    // The position is returned unchanged as an int. Its unit is whatever the
                    // implementation uses.
                    int result = this.getPositionInBook();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isPlaying();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    // The pause source string is read and passed through; getPauseSource later
                    // reports it back.
                    String source = data.readString();
                    this.pause(source);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resume();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop: {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_shutdown: {
                    data.enforceInterface(DESCRIPTOR);
                    this.shutdown();
                    reply.writeNoException();
                    return true;
                }
                // The position in the current file is returned as an int after the header.
                case TRANSACTION_getCurrentPosition: {
                    data.enforceInterface(DESCRIPTOR);
                    int result = this.getCurrentPosition();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller wrote the callback's binder, or null, with writeStrongBinder.
                    // IRemoteServiceCallback.Stub.asInterface turns it back into a callback object
                    // the implementation can call.
                    IRemoteServiceCallback cb = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Decoded the same way as registerCallback, so the implementation receives a
                    // callback object built from the binder the caller sent.
                    IRemoteServiceCallback cb = IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(cb);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setVolume: {
                    data.enforceInterface(DESCRIPTOR);
                    // The volume arrives as a float, matching the Proxy's writeFloat. The range is
                    // not checked here.
                    float volume = data.readFloat();
                    this.setVolume(volume);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onAppResume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onAppResume();
                    reply.writeNoException();
                    return true;
                }
                // Unknown codes go to Binder.onTransact, which handles the framework's own codes
                // and returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The caller-side half. Each method takes two Parcels from the pool and writes the token
         * and arguments. It calls transact with flags 0, which blocks until the service's
         * onTransact returns. It then reads the header and result and recycles both Parcels in
         * finally.
         */
        private static class Proxy implements MPSInterface {
            /**
             * The binder of the service, which every call in this Proxy goes through.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // The wrapped remote binder is returned, not this object, so passing it on or
                // comparing it refers to the service itself.
                return mRemote;
            }

            /**
             * This method is not part of MPSInterface; it only exposes the token this Proxy
             * writes.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void setBook(int key, int audioStream, String title, String author, double speed, byte[] serializedChaptersData) throws RemoteException {
                // obtain takes Parcels from a shared pool, and each must be recycled exactly once,
                // which the finally below ensures.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first, because every case in onTransact calls
                    // enforceInterface before reading any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(key);
                    _data.writeInt(audioStream);
                    _data.writeString(title);
                    _data.writeString(author);
                    _data.writeDouble(speed);
                    // writeByteArray accepts null, and the service side then gets null from
                    // createByteArray.
                    _data.writeByteArray(serializedChaptersData);
                    // With flags 0 this is a two-way call: the thread waits for the reply. If the
                    // service's process has died, it throws a RemoteException.
                    mRemote.transact(Stub.TRANSACTION_setBook, _data, _reply, 0);
                    // This reads the header the service wrote. If the reply carries an exception
                    // instead, it is rethrown here, and no result is read.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public double setPlaySpeed(double speed) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeDouble(speed);
                    mRemote.transact(Stub.TRANSACTION_setPlaySpeed, _data, _reply, 0);
                    _reply.readException();
                    // The result is read only after readException has consumed the header,
                    // mirroring the order in which onTransact wrote them.
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public double getPlaySpeed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPlaySpeed, _data, _reply, 0);
                    _reply.readException();
                    // The double result is read after the header, as written by the getPlaySpeed
                    // case in onTransact.
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPlaySpeedSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaySpeedSupported, _data, _reply, 0);
                    _reply.readException();
                    // This decodes the int 1 or 0 written by onTransact back into a boolean.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPauseSource() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPauseSource, _data, _reply, 0);
                    _reply.readException();
                    // This may return null if the service had no source to report.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void updateConfigurationData() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // No arguments are sent; the call still waits for the reply, so it returns
                    // only once the service side has finished.
                    mRemote.transact(Stub.TRANSACTION_updateConfigurationData, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void playChapter(int index, int positionInChapter, boolean play) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    _data.writeInt(positionInChapter);
                    // The flag is sent as an int after the two positions, the order the
                    // playChapter case reads them in.
                    _data.writeInt(play ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_playChapter, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void signal(String signal) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The signal string is the only argument and may be null.
                    _data.writeString(signal);
                    mRemote.transact(Stub.TRANSACTION_signal, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getBook() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getBook, _data, _reply, 0);
                    _reply.readException();
                    // The key is read back as an int after the header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getPositionInBook() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPositionInBook, _data, _reply, 0);
                    _reply.readException();
                    // The position comes back as an int after the header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    // This decodes the int result of isPlaying into a boolean with != 0.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pause(String source) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The source string is written after the token and read by the pause case
                    // before the call.
                    _data.writeString(source);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Even a call with no result waits for the header, so exceptions from resume
                    // reach the caller.
                    mRemote.transact(Stub.TRANSACTION_resume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Like resume, this carries no arguments and blocks until the service replies.
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void shutdown() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The caller blocks here until the service has run shutdown and written its
                    // header.
                    mRemote.transact(Stub.TRANSACTION_shutdown, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getCurrentPosition() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentPosition, _data, _reply, 0);
                    _reply.readException();
                    // The int read here is the value the getCurrentPosition case wrote after the
                    // header.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder rather than failing on asBinder.
                    // Otherwise the callback's binder is sent, so the service can call back across
                    // processes.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The binder is sent the same way as in registerCallback, so the service can
                    // match it against the one it registered.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setVolume(float volume) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The float is sent as is; nothing on this side clamps it to the 0 to 1 range.
                    _data.writeFloat(volume);
                    mRemote.transact(Stub.TRANSACTION_setVolume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onAppResume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The last code, 20, is sent with only the token and waits for the service's
                    // header.
                    mRemote.transact(Stub.TRANSACTION_onAppResume, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Loads a book into the service: its key, audio stream, title, author, speed and the compressed, serialized list of chapter data.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void setBook(int key, int audioStream, String title, String author, double speed, byte[] serializedChaptersData) throws RemoteException;

    /**
     * Sets the playing speed and returns the speed the player now uses.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    double setPlaySpeed(double speed) throws RemoteException;

    /**
     * Returns the speed the player now uses.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    double getPlaySpeed() throws RemoteException;

    /**
     * Tells whether the player can change its speed.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    boolean isPlaySpeedSupported() throws RemoteException;

    /**
     * Returns the name of the ActionSource that paused the player last.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    String getPauseSource() throws RemoteException;

    /**
     * Reloads the configuration and applies it.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void updateConfigurationData() throws RemoteException;

    /**
     * Moves to a position in a chapter of the loaded book, playing or paused.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void playChapter(int index, int positionInChapter, boolean play) throws RemoteException;

    /**
     * Logs a signal sent by the app.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void signal(String signal) throws RemoteException;

    /**
     * Returns the key of the loaded book, -1 when there is none.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    int getBook() throws RemoteException;

    /**
     * Returns the position in the whole book.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    int getPositionInBook() throws RemoteException;

    /**
     * Tells whether the player plays.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    boolean isPlaying() throws RemoteException;

    /**
     * Pauses, recording the name of the ActionSource that asked.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void pause(String source) throws RemoteException;

    /**
     * Resumes playing the loaded book.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void resume() throws RemoteException;

    /**
     * Stops the player and forgets the current chapter.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void stop() throws RemoteException;

    /**
     * Removes the notification and stops the service.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void shutdown() throws RemoteException;

    /**
     * Returns the position of the player in its current file.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    int getCurrentPosition() throws RemoteException;

    /**
     * Registers a callback that receives the service's notifications.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

    /**
     * Unregisters a callback.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;

    /**
     * Sets the player's volume, 0 to 1.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void setVolume(float volume) throws RemoteException;

    /**
     * Tells the service that the app came to the front.
     *
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void onAppResume() throws RemoteException;
}
