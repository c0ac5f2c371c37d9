package com.huawei.dmq.exception;

/**
 * Checked base for the topic-creation errors below; only code in this package can call its
 * constructor.
 */
public class CreateTopicBaseException extends Exception {
    private static final long serialVersionUID = -2324007448601201386L;

    /**
     * constructure method
     *
     * @param msg exception message
     */
    CreateTopicBaseException(String msg) {
        super(msg);
    }
}
