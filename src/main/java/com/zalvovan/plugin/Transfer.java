/*
 * Static entry point that sends TransferMessage objects between modules through the
 * TransferManager singleton, together with the message type that carries the sender, receiver,
 * action, request parameters and result.
 */
package com.zalvovan.plugin;

import android.os.Bundle;

import com.zalvovan.core.TransferManager;

public class Transfer {
    /**
     * Returns the manager's int status unchanged, without interpreting it.
     */
    public static int send(TransferMessage message) {
        return TransferManager.getInstance().send(message);
    }

    /**
     * TransferMessage is used to send and receive the message to other modules.
     */
    public static class TransferMessage {
        /**
         * Result codes with distinct values 0 to 6, each naming one outcome, such as a null
         * message or an unknown receiver.
         */
        public static final int RESULT_SUCCESS = 0;
        public static final int RESULT_MESSAGE_IS_NULL = 1;
        public static final int RESULT_MESSAGE_RECEIVER_IS_NULL_OR_EMPTY = 2;
        public static final int RESULT_RECEIVER_IS_NOT_EXIST = 3;
        public static final int RESULT_TYPE_IS_NOT_REQUEST = 4;
        public static final int RESULT_ACTION_NOT_DEFINED = 5;
        public static final int RESULT_INVALID_REQUEST_PARAMS = 6;

        /**
         * Message direction; a new message is a request unless type is reassigned.
         */
        public static final int TYPE_REQUEST = 0;
        public static final int TYPE_RESPONSE = 1;

        public String sender;
        public String receiver;
        public String action;
        public int type = TYPE_REQUEST;
        public Bundle requestParams;
        public int requestCode;

        /**
         * An unset resultCode reads 0, the same value as RESULT_SUCCESS, and an unset resultData
         * reads null.
         */
        public int resultCode;
        public Bundle resultData;

        @Override
        public String toString() {
            // Prints every field; the Bundles use their own toString, and unset references print
            // as null.
            return "TransferMessage{" +
                    "sender='" + sender + '\'' +
                    ", receiver='" + receiver + '\'' +
                    ", action='" + action + '\'' +
                    ", type=" + type +
                    ", requestParams=" + requestParams +
                    ", requestCode=" + requestCode +
                    ", resultCode=" + resultCode +
                    ", resultData=" + resultData +
                    '}';
        }
    }
}
