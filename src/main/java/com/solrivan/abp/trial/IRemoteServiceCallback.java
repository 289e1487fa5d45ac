/*
 * Defines the Binder contract for a one-way callback that carries an integer read position. The
 * class that receives the callback extends Stub, and its onTransact decodes incoming transactions
 * and calls valueChanged. The side that sends the callback gets an object from asInterface, which
 * is either the local Stub itself or a Proxy that packs the value into a Parcel. Both sides depend
 * on the same DESCRIPTOR string and transaction code.
 */
package com.solrivan.abp.trial;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface used to notify clients when the position in the book
 * changes.
 */
public interface IRemoteServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements IRemoteServiceCallback {
        /**
         * The Proxy writes this token before the value, and onTransact checks it with
         * enforceInterface, so both processes must use exactly this string or the call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.solrivan.abp.trial.IRemoteServiceCallback";

        /**
         * This is the only custom transaction code, the first one available to user code.
         */
        static final int TRANSACTION_valueChanged = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process, so asInterface can skip the Proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IRemoteServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IRemoteServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // This is non-null only when the binder lives in this process. Otherwise a Proxy wraps
            // the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return ((iin != null && iin instanceof IRemoteServiceCallback)) ? ((IRemoteServiceCallback) iin) : new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // This answers the framework's descriptor query with the same string the Proxy
                    // sends.
                    reply.writeString(DESCRIPTOR);
                    result = true;
                    break;
                }
                case TRANSACTION_valueChanged: {
                    // The token comes before the int in the parcel, so it must be read first.
                    // Reading the int first would return the token bytes instead of the value.
                    data.enforceInterface(DESCRIPTOR);
                    int value = data.readInt();
                    this.valueChanged(value);
                    result = true;
                    break;
                }
                default:
                    // Unknown codes go to Binder's default handling.
                    result = super.onTransact(code, data, reply, flags);
            }
            return result;
        }

        private static class Proxy implements IRemoteServiceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void valueChanged(int value) throws RemoteException {
                // The parcel comes from a pool and is recycled in finally, so it is returned even
                // when transact throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(value);
                    // With FLAG_ONEWAY and a null reply, the caller does not wait, and exceptions
                    // thrown by the receiver's valueChanged are not reported back.
                    mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Callback method used by media player service to notify current read
     * position in book.
     *
     * @param value current read position
     * @throws android.os.RemoteException if there is an error calling this remote service
     */
    void valueChanged(int value) throws RemoteException;
}
