package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes a TransferMessage to the kit whose name is its receiver.
 */
public class TransferManager {
    private static final String TAG = TransferManager.class.getName();

    private final Map<String, ITransfer> transferMap = new ConcurrentHashMap<>();

    private static class TransferManagerHolder {
        static final TransferManager instance = new TransferManager();
    }

    private TransferManager() {
    }

    public static TransferManager getInstance() {
        return TransferManagerHolder.instance;
    }

    public void addTransfer(ITransfer transfer) {
        transferMap.put(transfer.getKitName(), transfer);
    }

    public int send(Transfer.TransferMessage message) {
        if (message == null) {
            return Transfer.TransferMessage.RESULT_MESSAGE_IS_NULL;
        }

        if (TextUtils.isEmpty(message.receiver)) {
            return Transfer.TransferMessage.RESULT_MESSAGE_RECEIVER_IS_NULL_OR_EMPTY;
        }

        ITransfer receiver = transferMap.get(message.receiver);
        if (receiver == null) {
            Log.w(TAG, "receiver is not exist : " + message.receiver);
            return Transfer.TransferMessage.RESULT_RECEIVER_IS_NOT_EXIST;
        }

        receiver.onReceived(message);
        return Transfer.TransferMessage.RESULT_SUCCESS;
    }
}
