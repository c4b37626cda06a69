package de.ixmevo.objects;

import de.ixmevo.misc.HttpRequest;

/**
 * One entry of a merchandising list (getmerchlist.do), sent as
 * "type|title|target|d1|d2|d3|d4". Type 1 opens the item details (target = item id), type 2
 * opens search results (target = keywords, first detail = category id, "-" for none).
 */
public final class MerchItem {

    private int type = 0;
    private String title = "";
    private String target = null;
    private String[] details = { "-", "-", "-", "-" };

    public MerchItem(String line) {
        String[] parts = (line == null) ? null : HttpRequest.split(line, '|');
        if (parts == null) {
            return;
        }
        try {
            type = Integer.parseInt(parts[0].trim());
        } catch (Throwable e) {
            type = 0;
        }
        if (parts.length > 1) {
            title = parts[1];
        }
        if (parts.length > 2) {
            target = parts[2];
        }
        for (int i = 0; i < details.length && i + 3 < parts.length; i++) {
            details[i] = parts[i + 3];
        }
    }

    public final int getType() {
        return type;
    }

    public final String getTitle() {
        return title;
    }

    public final String getTarget() {
        return target;
    }

    public final String getFirstDetail() {
        return details[0];
    }

    public final String getSecondDetail() {
        return details[1];
    }

    public final String getThirdDetail() {
        return details[2];
    }

    public final String getFourthDetail() {
        return details[3];
    }
}
