package com.huawei.dmq.exception;

/**
 * Used to throw TopicsCreateFailed Exception.
 */
public class TopicsCreateFailedException extends CreateTopicBaseException {
    /**
     * Fixed serial version; only the message is carried, through the base class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * constructure method
     *
     * @param msg exception message
     */
    public TopicsCreateFailedException(String msg) {
        super(msg);
    }
}
