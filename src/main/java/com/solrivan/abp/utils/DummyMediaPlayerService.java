/*
 * Stands in for the media player service without doing any work. Each method only writes a debug
 * line through MainLogger and returns a fixed value: no book, position zero, speed one, not
 * playing, no speed support, a user-action pause source and a null binder. Since nothing is
 * stored, calls in any order give the same results.
 */
package com.solrivan.abp.utils;

import android.os.IBinder;
import android.os.RemoteException;

import com.solrivan.abp.ds.ActionSource;
import com.solrivan.abp.trial.IRemoteServiceCallback;
import com.solrivan.abp.trial.MPSInterface;

/**
 * A dummy media player service which only logs the calls made to it.
 */
public class DummyMediaPlayerService implements MPSInterface {

    @Override
    public void setBook(int key, int audioStream, String title, String author, double speed, byte[] serializedChaptersData) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService setBook called");
    }

    @Override
    public double setPlaySpeed(double speed) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService setPlaySpeed called");
        // The requested speed is ignored, and it reports 1, the same value getPlaySpeed returns.
        return 1;
    }

    @Override
    public double getPlaySpeed() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService getPlaySpeed called");
        return 1;
    }

    @Override
    public boolean isPlaySpeedSupported() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService isPlaySpeedSupported called");
        // Reports that changing the speed is not supported.
        return false;
    }

    @Override
    public String getPauseSource() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService getPauseSource called");
        // Returns the enum constant's name, so a caller that turns it back with
        // ActionSource.valueOf gets USER_ACTION.
        return ActionSource.USER_ACTION.name();
    }

    @Override
    public void updateConfigurationData() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService updateConfigurationData called");
    }

    @Override
    public void playChapter(int index, int positionInChapter, boolean play) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService playChapter called");
    }

    @Override
    public void signal(String signal) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService signal " + signal + " called");
    }

    @Override
    public int getBook() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService getBook called");
        // Always returns -1, even after setBook, because setBook keeps nothing.
        return -1;
    }

    @Override
    public int getPositionInBook() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService getPositionInBook called");
        // Always returns 0, whatever playChapter or resume were called with.
        return 0;
    }

    @Override
    public boolean isPlaying() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService isPlaying called");
        // Always reports not playing, since resume and playChapter change no state.
        return false;
    }

    @Override
    public void pause(String source) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService pause called");
    }

    @Override
    public void resume() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService resume called");
    }

    @Override
    public void stop() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService stop called");
    }

    @Override
    public void shutdown() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService shutdown called");
    }

    @Override
    public int getCurrentPosition() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService getCurrentPosition called");
        return 0;
    }

    @Override
    public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
        // The callback is not stored, so its valueChanged is never called.
        MainLogger.debug("Dummy MediaPlayerService registerCallback called");
    }

    @Override
    public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService unregisterCallback called");
    }

    @Override
    public IBinder asBinder() {
        MainLogger.debug("Dummy MediaPlayerService asBinder called");
        // There is no Binder behind this object, so any caller asking for one gets null.
        return null;
    }

    @Override
    public void setVolume(float volume) throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService setVolume called");
    }

    @Override
    public void onAppResume() throws RemoteException {
        MainLogger.debug("Dummy MediaPlayerService onAppResume called");
    }
}
