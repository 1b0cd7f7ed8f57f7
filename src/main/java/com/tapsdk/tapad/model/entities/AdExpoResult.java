/*
 * A list of AdExpoInfo entries, read as one response object.
 */
package com.tapsdk.tapad.model.entities;

import java.util.List;

public class AdExpoResult {
    public List<AdExpoInfo> expoInfoList;
}
