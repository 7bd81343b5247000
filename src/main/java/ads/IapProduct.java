/*
 * Holds one product or receipt, with string fields that default to empty and helpers that classify
 * it by a type code taken from the sku: adverts, pro mode, or a cloud amount. mergeFrom fills
 * missing display fields from a list of other products.
 */
package ads;

import java.util.List;

public class IapProduct {

    public String sku, type, token, date, extra, user, title, price, description, info;
    public boolean owned;
    public Object details;

    public IapProduct()
    {
        sku = "";
        type = "";
        token = "";
        date = "";
        extra = "";
        owned = false;
        user = "";
        title = "";
        price = "";
        description = "";
        info = "";
        details = null;
    }

    /**
     * Matches ignoring case, in a fixed order. A sku holding both advert and promode gives
     * ADVERTS, and cloud_15000 gives C5000 because 5000 is tested before 1500. Returns an empty
     * string when nothing matches.
     */
    public static String typeFromSku(String s)
    {
        String sku = s.toLowerCase();

        if (sku.contains("advert"))
            return "ADVERTS";
        else if (sku.contains("promode"))
            return "PROMODE";
        else if (sku.contains("cloud") && sku.contains("5000"))
            return "C5000";
        else if (sku.contains("cloud") && sku.contains("2500"))
            return "C2500";
        else if (sku.contains("cloud") && sku.contains("2000"))
            return "C2000";
        else if (sku.contains("cloud") && sku.contains("1500"))
            return "C1500";
        else if (sku.contains("cloud") && sku.contains("1000"))
            return "C1000";
        else if (sku.contains("cloud") && sku.contains("0750"))
            return "C0750";
        else if (sku.contains("cloud") && sku.contains("0500"))
            return "C0500";
        else if (sku.contains("cloud") && sku.contains("0250"))
            return "C0250";
        else if (sku.contains("cloud") && sku.contains("0200"))
            return "C0200";
        else if (sku.contains("cloud") && sku.contains("0100"))
            return "C0100";
        else if (sku.contains("cloud") && sku.contains("0050"))
            return "C0050";

        return "";
    }

    /**
     * Any non-empty type other than PROMODE and ADVERTS counts as paid, including types that
     * typeFromSku never produces.
     */
    public static boolean isPaidType(String pt)
    {
        return (pt != null) && (!pt.isEmpty()) && (!pt.equals("PROMODE")) && (!pt.equals("ADVERTS")) && (!pt.equals(""));
    }

    /**
     * Copies title, price, description and info only into fields that are still empty. The source
     * entries are those whose non-empty type matches this type, or whose sku matches, ignoring
     * case; the first matching entry with a value wins.
     */
    public void mergeFrom(List<IapProduct> l)
    {
        for(int i = 0; i < l.size(); i++)
        {
            IapProduct p = l.get(i);

            if (((p.type != null && !p.type.isEmpty() && p.type.equalsIgnoreCase(type)) || (p.sku != null && p.sku.equalsIgnoreCase(sku))))
            {
                if (title.isEmpty() && !p.title.isEmpty())
                    title = p.title;

                if (this.price.isEmpty() && !p.price.isEmpty())
                    this.price = p.price;

                if (description.isEmpty() && !p.description.isEmpty())
                    description = p.description;

                if (info.isEmpty() && !p.info.isEmpty())
                    info = p.info;
            }
        }
    }

    /**
     * Accepts the cloud type codes by name, and otherwise falls back to a sku containing cloud in
     * any case.
     */
    public boolean isCloud()
    {
        if (type.equals("ADVERTS"))
            return false;
        else if (type.equals("PROMODE"))
            return false;
        else if (type.equals("C0050"))
            return true;
        else if (type.equals("C0100"))
            return true;
        else if (type.equals("C0200"))
            return true;
        else if (type.equals("C0250"))
            return true;
        else if (type.equals("C0500"))
            return true;
        else if (type.equals("C0750"))
            return true;
        else if (type.equals("C1000"))
            return true;
        else if (type.equals("C1500"))
            return true;
        else if (type.equals("C2000"))
            return true;
        else if (type.equals("C2500"))
            return true;
        else if (type.equals("C5000"))
            return true;
        else if (sku.toLowerCase().contains("cloud"))
            return true;
        else
            return false;
    }

    public boolean isPaid()
    {
        return isPaidType(type);
    }

}
