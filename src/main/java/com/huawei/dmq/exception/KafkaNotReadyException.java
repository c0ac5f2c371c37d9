package com.huawei.dmq.exception;

/**
 * Used to throw KafkaNotReadyException.
 */
public class KafkaNotReadyException extends CreateTopicBaseException {
    /**
     * Fixed serial version; this subclass adds no state of its own.
     */
    private static final long serialVersionUID = 1L;

    /**
     * constructure method
     *
     * @param msg exception message
     */
    public KafkaNotReadyException(String msg) {
        super(msg);
    }
}
