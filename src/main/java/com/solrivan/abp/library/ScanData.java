package com.solrivan.abp.library;

import java.util.ArrayList;
import java.util.List;

/**
 * What one scan of files found: the keys of the books it added or updated, and its errors and warnings.
 */
public class ScanData {
    private final List<Integer> scannedBookKeys = new ArrayList<Integer>();
    private final List<String> errors = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();

    public void addScannedBookKey(int key) {
        if (!scannedBookKeys.contains(key)) {
            scannedBookKeys.add(key);
        }
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<Integer> getScannedBookKeys() {
        return scannedBookKeys;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
