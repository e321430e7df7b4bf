/*
 * Unchecked exception whose message is the text of the offending object.
 */
package com.lorleno.core.orm.exception;

/**
 * sql操作中未被识别的参数对象
 */
public class ORMParamNotRecognitionException extends RuntimeException {

    private static final long serialVersionUID = 297199818806670369L;

    public ORMParamNotRecognitionException(Object obj) {
        // A null object gives an empty message instead of failing on toString.
        super(obj == null ? ""
                : obj.toString());
    }

}
