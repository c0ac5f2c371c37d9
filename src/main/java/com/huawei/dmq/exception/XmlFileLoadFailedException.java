package com.huawei.dmq.exception;

/**
 * Used to throw XmlfileLoadFailed Exception.
 */
public class XmlFileLoadFailedException extends CreateTopicBaseException {
    /**
     * Fixed serial version; no fields beyond the base exception's message.
     */
    private static final long serialVersionUID = 1L;

    /**
     * constructure method
     *
     * @param msg exception message.
     */
    public XmlFileLoadFailedException(String msg) {
        super(msg);
    }
}
