/*
 * Recorder status callbacks that JobRecordImage relays from its handler messages.
 */
package com.renrenor.homework.recordutil;

public interface OnRecordHandlerListener {
    void fileError();

    void start();

    void stop();

    void pause();

    void restore();

    void error();

    void noPre();


}
