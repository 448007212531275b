package com.pelrizo.droidlib.net.helper;

import com.alibaba.fastjson.JSON;

/**
 * JSON语法校验
 */
public class JsonValidator {

    /**
     * True when the text is syntactically valid JSON.
     */
    public boolean validate(String text) {
        return JSON.isValid(text);
    }
}
