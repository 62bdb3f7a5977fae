/*
 * Keeps a current partner id and a set of partner ids, and converts them to and from JSON text
 * shaped as {"partners":{"current":...,"list":[...]}}. The String constructor reads that shape and
 * toJSONString writes it, so the state can be saved as text and rebuilt. The id set then filters
 * partner arrays in removeNoActivated, while the static getPartnerByUrlOrId finds a partner by app
 * URL or id without using any instance state.
 */
package com.torsalia.urbani.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.torsalia.urbani.model.json.Partner;
import com.torsalia.urbani.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Partners {
    public static final String PartnersKey = "partners";
    public static final String PartnersCurrentKey = "current";
    public static final String PartnersListKey = "list";

    private String currentId;
    /**
     * A HashSet, so duplicate ids collapse to one and iteration order is not insertion order;
     * getPartnersId and toJSONString emit ids in set order.
     */
    private Set<String> partnersId = new HashSet<String>();

    public Partners(){

    }

    public Partners(String jsonString){
        Logger.d("jsonString=%s",jsonString);
        if (jsonString != null){
            try {
                // A missing "partners" object or "list" array throws JSONException, which is
                // caught and printed; values read before the throw remain, so text with a current
                // id but no list keeps that id and an empty set.
                JSONObject json = new JSONObject(jsonString).getJSONObject(PartnersKey);
                if (json.has(PartnersCurrentKey)) {
                    // The value is cast to String, so a non-string "current" raises
                    // ClassCastException, which the JSONException handler does not catch.
                    setCurrentId((String) json.get(PartnersCurrentKey));
                }
                JSONArray array = json.getJSONArray(PartnersListKey);

                if (array != null) {
                    for (int i=0;i<array.length();i++){
                        addPartnerId((String) array.get(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void addPartnerId(String partnerId){
        Logger.d("partnerId=%s", partnerId);
        // Null or empty ids are ignored, so the set only ever holds non-empty strings.
        if (!TextUtils.isEmpty(partnerId)) {
            partnersId.add(partnerId);
        }
    }

    public String getCurrentId() {
        return currentId;
    }

    public void setCurrentId(String currentId) {
        Logger.d("currentId=%s",currentId);
        this.currentId = currentId;
    }

    public Object[] getPartnersId(){
        return partnersId.toArray();
    }

    public boolean containsId(String id){
        return partnersId.contains(id);
    }

    public String toJSONString() {
        JSONObject obj = new JSONObject();
        JSONArray array = null;
        try {
            JSONObject nodeJSONObject = new JSONObject();
            // Empty current id and empty set are both left out, so an empty instance writes
            // {"partners":{}}, which the String constructor reads back as empty.
            if (!TextUtils.isEmpty(currentId)) {
                nodeJSONObject.put(PartnersCurrentKey,currentId);
            }
            if (!partnersId.isEmpty()) {
                array = new JSONArray();
                for (Object partnerId :partnersId.toArray()) {
                    array.put(partnerId);
                }
            }
            if (array != null) {
                nodeJSONObject.put(PartnersListKey, array);
            }
            obj.put(PartnersKey,nodeJSONObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return  obj.toString();
    }

    /**
     * Returns the same array when it is null, empty or fully contained in the id set; otherwise a
     * new array of only the partners whose id is in the set, in input order. E.g. set {a,b} and
     * partners [a,c,b] give [a,b].
     */
    public Partner[] removeNoActivated(Partner[] partners) {
        //remove not activated partners
        ArrayList<Partner> activatedPartnerArrayList = new ArrayList<Partner>();
        if (partners != null && partners.length > 0 ) {
            for (Partner partner : partners) {
                if (partnersId.contains(partner.getId())) {
                    activatedPartnerArrayList.add(partner);
                }
            }
            if (partners.length != activatedPartnerArrayList.size()) {
                partners = activatedPartnerArrayList.toArray(new Partner[activatedPartnerArrayList.size()]);
            }
        }
        return partners;
    }


    /**
     * A partner matches when the argument is an http or https URL equal, ignoring case, to its app
     * URL, or when the argument equals its id ignoring case; the first match in array order is
     * returned, and null when none match.
     */
    public static Partner getPartnerByUrlOrId(@NotNull String partnerUrlOrId, @NotNull Partner[] partners) {
        for (Partner partner : partners) {
            if (
                    ( URLUtil.isNetworkUrl(partnerUrlOrId) && partnerUrlOrId.equalsIgnoreCase(partner.getAppUrl()) )
                    || partnerUrlOrId.equalsIgnoreCase(partner.getId())
                    ) {
                    // Repeats the URL test only to log which kind of match was found.
                    if (URLUtil.isNetworkUrl(partnerUrlOrId) && partnerUrlOrId.equalsIgnoreCase(partner.getAppUrl())) {
                        Logger.d("getPartnerByUrlOrId partner found by AppUrl!!!");
                    } else {
                        Logger.d("getPartnerByUrlOrId partner found by partnerId!!!");
                    }
                    return partner;
            }
        }

        Logger.d("getPartnerByUrlOrId returns null :(");
        return null;
    }
}
