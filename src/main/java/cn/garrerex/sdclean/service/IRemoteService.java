/*
 * Defines a Binder interface with five calls and both ends of its transport. Stub is the service
 * side: onTransact checks the interface token, reads the arguments, calls the matching method and
 * writes the reply. Proxy is the client side: each method writes the token and arguments into a
 * Parcel and calls transact with the same code. Codes 1 to 5 map to setCleanable, clearCache,
 * submitEntities, getStatus and query. Both sides must keep the same codes, descriptor string and
 * write/read order.
 */
package cn.garrerex.sdclean.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import cn.garrerex.sdclean.CanCleanEntity;

/**
 * 服务端的代理 Binder，负责将 onTransact 方法中的逻辑放到子类中实现
 */
public interface IRemoteService extends android.os.IInterface {

    public String query(String packageName) throws RemoteException;

    public String getStatus() throws RemoteException;

    public void submitEntities(int taskCode, CanCleanEntity[] entities) throws RemoteException;

    public void setCleanable(int target, boolean cleanable) throws RemoteException;

    public void clearCache() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IRemoteService {

        /**
         * Registering the descriptor lets queryLocalInterface find this object when the caller is
         * in the same process.
         */
        public Stub() {
            this.attachInterface(this, "cn.garrerex.sdclean.service.IRemoteService");
        }

        /**
         * Returns null for a null binder and the object itself when it lives in this process, so
         * those calls skip Parcel marshalling. Otherwise it returns a Proxy that forwards calls
         * across processes.
         */
        public static IRemoteService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("cn.garrerex.sdclean.service.IRemoteService");
                return iin != null && iin instanceof IRemoteService ? (IRemoteService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case reads arguments in exactly the order the Proxy wrote them. writeNoException
         * comes before any result so that the Proxy's readException passes and its next read gets
         * the value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface rejects a Parcel whose token does not match this
                    // descriptor.
                    data.enforceInterface("cn.garrerex.sdclean.service.IRemoteService");
                    // The flag travels as an int, and any non-zero value reads as true.
                    this.setCleanable(data.readInt(), data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("cn.garrerex.sdclean.service.IRemoteService");
                    this.clearCache();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("cn.garrerex.sdclean.service.IRemoteService");
                    this.submitEntities(data.readInt(), data.createTypedArray(CanCleanEntity.CREATOR));
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("cn.garrerex.sdclean.service.IRemoteService");
                    String status = this.getStatus();
                    reply.writeNoException();
                    reply.writeString(status);
                    return true;
                case 5:
                    data.enforceInterface("cn.garrerex.sdclean.service.IRemoteService");
                    String result = this.query(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                // The framework's descriptor query is answered without an interface token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString("cn.garrerex.sdclean.service.IRemoteService");
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Wraps a remote IBinder. Every method obtains two Parcels and recycles both in finally,
         * even when transact or readException throws.
         */
        private static class Proxy implements IRemoteService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("cn.garrerex.sdclean.service.IRemoteService");
                    // Flags 0 makes this a blocking call that waits for the service's reply.
                    this.remote.transact(4, _data, _reply, 0);
                    // Rethrows an exception the service wrote into the reply, before any result is
                    // read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void submitEntities(int taskCode, CanCleanEntity[] entities) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.garrerex.sdclean.service.IRemoteService");
                    _data.writeInt(taskCode);
                    // A null array is written with length -1 and arrives as null through
                    // createTypedArray.
                    _data.writeTypedArray(entities, 0);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setCleanable(int target, boolean cleanable) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.garrerex.sdclean.service.IRemoteService");
                    _data.writeInt(target);
                    // Encoded as 1 or 0 to match the int read in onTransact.
                    _data.writeInt(cleanable ? 1 : 0);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void clearCache() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("cn.garrerex.sdclean.service.IRemoteService");
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public String query(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken("cn.garrerex.sdclean.service.IRemoteService");
                    _data.writeString(packageName);
                    this.remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
