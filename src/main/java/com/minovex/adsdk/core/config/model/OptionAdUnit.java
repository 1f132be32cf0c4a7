/*
 * Maps one entry of a plan's optionAdUnits array onto typed fields that only getters expose
 * afterwards. Plan.getFromJson calls getFromJson once per array element. Strings are read through
 * AbCenterUtil.optString and numbers through org.json's opt methods. The nested segment goes to
 * Segment.getFromJson, and the attachNetwork and bidderNetworks arrays are built element by
 * element through the AttachNetwork and S2SBidderNetwork parsers.
 */
package com.minovex.adsdk.core.config.model;

import com.drarania.abcenter.util.AbCenterUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One ad unit of a plan as the config names it. Keys are the getter names; attachNetwork,
 * bidderNetworks and segment are optional and null when absent.
 */
public class OptionAdUnit {
    private String adType;
    private String adUnitId;
    private String groupName;
    private String idType;
    private int priority;
    private String requestNetwork;
    private double price;
    private double bidFloor;
    private int retryType;
    private List<AttachNetwork> attachNetwork;
    private List<S2SBidderNetwork> bidderNetworks;
    private Segment segment;
    private String paymentNetwork;

    public String getAdType() {
        return adType;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getIdType() {
        return idType;
    }

    public int getPriority() {
        return priority;
    }

    public String getRequestNetwork() {
        return requestNetwork;
    }

    public double getPrice() {
        return price;
    }

    public double getBidFloor() {
        return bidFloor;
    }

    public int getRetryType() {
        return retryType;
    }

    public List<AttachNetwork> getAttachNetwork() {
        return attachNetwork;
    }

    public List<S2SBidderNetwork> getBidderNetworks() {
        return bidderNetworks;
    }

    public Segment getSegment() {
        return segment;
    }

    public String getPaymentNetwork() {
        return paymentNetwork;
    }

    /**
     * Null for a null object; a missing number is 0.
     */
    public static OptionAdUnit getFromJson(JSONObject object) {
        if (object == null) {
            return null;
        }
        OptionAdUnit unit = new OptionAdUnit();
        unit.adType = AbCenterUtil.optString(object, "adType");
        unit.adUnitId = AbCenterUtil.optString(object, "adUnitId");
        unit.groupName = AbCenterUtil.optString(object, "groupName");
        unit.idType = AbCenterUtil.optString(object, "idType");
        // optInt also yields 0 for a value that is neither a number nor a numeric string, e.g.
        // "high", not only for a missing key.
        unit.priority = object.optInt("priority");
        unit.requestNetwork = AbCenterUtil.optString(object, "requestNetwork");
        unit.price = object.optDouble("price", 0);
        unit.bidFloor = object.optDouble("bidFloor", 0);
        unit.retryType = object.optInt("retryType");
        unit.paymentNetwork = AbCenterUtil.optString(object, "paymentNetwork");
        unit.segment = Segment.getFromJson(object.optJSONObject("segment"));
        JSONArray attach = object.optJSONArray("attachNetwork");
        if (attach != null) {
            // An empty array gives an empty list, which stays distinct from the null left by a
            // missing key.
            unit.attachNetwork = new ArrayList<>();
            for (int i = 0; i < attach.length(); i++) {
                // A non-object element makes optJSONObject return null, and
                // AttachNetwork.getFromJson turns that into a null entry, so the list keeps one
                // slot per array element, nulls included.
                unit.attachNetwork.add(AttachNetwork.getFromJson(attach.optJSONObject(i)));
            }
        }
        JSONArray bidders = object.optJSONArray("bidderNetworks");
        if (bidders != null) {
            unit.bidderNetworks = new ArrayList<>();
            for (int i = 0; i < bidders.length(); i++) {
                // A non-object element reaches S2SBidderNetwork.getFromJson as null.
                unit.bidderNetworks.add(S2SBidderNetwork.getFromJson(bidders.optJSONObject(i)));
            }
        }
        return unit;
    }
}
