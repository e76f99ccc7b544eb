// Stand-in for the outside e-commerce platform servers (their open API): each platform's accounts, categories and goods are records of its own, loaded like any data.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The servers' data, by platform code ({@code platform}):
 * <ul>
 * <li>{@code ecapi_account}: clientid, clientsecret, account, password: who may call the API;</li>
 * <li>{@code ecapi_category}: number, name, parentnumber, level: the platform's goods categories;</li>
 * <li>{@code ecapi_goods}: sku, name, categorynumber, price, mallprice, picture, onsale: the goods.</li>
 * </ul>
 * A token is valid for 24 hours; every call but {@link #token} needs a valid one.
 */
public final class EcPlatformApi {
    private static final long TOKEN_LIFETIME = 24L * 3600L * 1000L;
    private static final List<String> APIS = List.of("token", "categories", "goods");
    /** token → [platform, expiry millis]. */
    private static final Map<String, Object[]> TOKENS = new HashMap<>();

    private EcPlatformApi() {
    }

    /** The interfaces the server offers. */
    public static List<String> apiNames() {
        return APIS;
    }

    /**
     * Signs in with the client credentials and the account; gives {"access_token", "expires_at"}.
     * Wrong credentials are refused.
     */
    public static synchronized Map<String, Object> token(String platform, String clientId, String clientSecret,
                                                         String account, String password) {
        for (DynamicObject acc : records("ecapi_account", platform)) {
            if (eq(acc.getString("clientid"), clientId) && eq(acc.getString("clientsecret"), clientSecret)
                    && eq(acc.getString("account"), account) && eq(acc.getString("password"), password)) {
                String token = UUID.randomUUID().toString();
                long expiry = System.currentTimeMillis() + TOKEN_LIFETIME;
                TOKENS.put(token, new Object[] {platform, expiry});
                Out.print("ecapi", "token " + platform + " " + account);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("access_token", token);
                out.put("expires_at", new Date(expiry));
                return out;
            }
        }
        Out.print("ecapi", "token refused " + platform + " " + account);
        throw new IllegalStateException("invalid client or account");
    }

    /** All categories of the token's platform, parents before children. */
    public static synchronized List<Map<String, Object>> categories(String token) {
        String platform = platformOf(token);
        List<DynamicObject> rows = records("ecapi_category", platform);
        rows.sort(Comparator.comparingLong(r -> r.getLong("level")));
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("number", row.getString("number"));
            c.put("name", row.getString("name"));
            c.put("parentnumber", row.getString("parentnumber"));
            c.put("level", row.getLong("level"));
            out.add(c);
        }
        Out.print("ecapi", "categories " + platform + " " + out.size());
        return out;
    }

    /** One page (from 1) of the token's platform goods, in sku order. */
    public static synchronized List<Map<String, Object>> goods(String token, int pageNo, int pageSize) {
        String platform = platformOf(token);
        List<DynamicObject> rows = records("ecapi_goods", platform);
        rows.sort(Comparator.comparing(r -> String.valueOf(r.getString("sku"))));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < rows.size() && out.size() < pageSize; i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("sku", row.getString("sku"));
            g.put("name", row.getString("name"));
            g.put("categorynumber", row.getString("categorynumber"));
            g.put("price", row.getBigDecimal("price"));
            g.put("mallprice", row.getBigDecimal("mallprice"));
            g.put("picture", row.getString("picture"));
            g.put("onsale", row.getBoolean("onsale"));
            out.add(g);
        }
        Out.print("ecapi", "goods " + platform + " page " + pageNo + " " + out.size());
        return out;
    }

    private static String platformOf(String token) {
        Object[] session = TOKENS.get(token);
        if (session == null || (Long) session[1] < System.currentTimeMillis()) {
            throw new IllegalStateException("token invalid or expired");
        }
        return (String) session[0];
    }

    private static List<DynamicObject> records(String entity, String platform) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject rec : Store.live(entity)) {
            if (eq(rec.getString("platform"), platform)) {
                out.add(rec);
            }
        }
        return out;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
