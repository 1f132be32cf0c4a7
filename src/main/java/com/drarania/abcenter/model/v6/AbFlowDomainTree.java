/*
 * Parses one flow domain JSON object into its id, its domain tag and a list of bucket ranges, each
 * with the value that range assigns. getFromJson reads the fields directly and builds the Bucket
 * objects inline, so Bucket itself has only getters.
 */
package com.drarania.abcenter.model.v6;

import com.drarania.abcenter.util.AbCenterUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One flow domain: a user falls into one bucket (0-99) and gets that bucket's value for
 * domain_tag, e.g. mo_flow_domain -> normal.
 */
public class AbFlowDomainTree {
    private String id;
    @SerializedName("domain_tag")
    private String domainTag;
    @SerializedName("flow_domain_buckets")
    private List<Bucket> flowDomainBucketList;

    public String getId() {
        return id;
    }

    public String getDomainTag() {
        return domainTag;
    }

    public List<Bucket> getFlowDomainBucketList() {
        return flowDomainBucketList;
    }

    /**
     * A missing id or domain_tag stays null, a missing bucket list too: CheckAdConfig reports them.
     */
    public static AbFlowDomainTree getFromJson(JSONObject object) throws JSONException {
        AbFlowDomainTree tree = new AbFlowDomainTree();
        // isNull is true for both a missing key and a JSON null, so the field stays null there
        // instead of taking the "" that AbCenterUtil.optString would give.
        tree.id = object.isNull("id") ? null : object.optString("id");
        tree.domainTag = object.isNull("domain_tag") ? null : object.optString("domain_tag");
        // A missing or non-array flow_domain_buckets leaves the list null, while an empty array
        // gives an empty list.
        JSONArray buckets = object.optJSONArray("flow_domain_buckets");
        if (buckets != null) {
            tree.flowDomainBucketList = new ArrayList<>();
            for (int i = 0; i < buckets.length(); i++) {
                JSONObject bucketObject = buckets.getJSONObject(i);
                Bucket bucket = new Bucket();
                // optInt gives 0 for a missing or non-numeric start or end.
                bucket.start = bucketObject.optInt("start");
                bucket.end = bucketObject.optInt("end");
                // Bucket values go through AbCenterUtil.optString, so a missing value is "" rather
                // than null, unlike id and domain_tag above.
                bucket.value = AbCenterUtil.optString(bucketObject, "value");
                tree.flowDomainBucketList.add(bucket);
            }
        }
        return tree;
    }

    /**
     * Inclusive range of buckets.
     */
    public static class Bucket {
        private int start;
        private int end;
        private String value;

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public String getValue() {
            return value;
        }
    }
}
