package com.rallelin.ULLMoodle;

public class ErrorModel {
    private String Error;
    /**
     * Test if data given is valid.
     */
    public boolean isValid() {
        return (Error == null) || (Error.equals(""));
    }

    public String getErrorMessage() { return Error; }

}
