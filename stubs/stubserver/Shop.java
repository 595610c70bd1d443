/*
 * Part of the stand-in of the shop's API server (see StubServer): the shop itself, in memory.
 * It is seeded from catalog.json (sales, producers, countries, shipping options, promo codes, seed
 * users) and keeps users, access tokens, carts with reserved inventory, wait lists, addresses,
 * cards, Stripe tokens it issued, pending orders and orders. Every answer is computed from that
 * state. Paths are those of the app's data/api handlers and SyncSales, without the /v0/ or /v1/
 * prefix.
 */
package stubserver;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static stubserver.Json.money;
import static stubserver.Json.o;
import static stubserver.Json.round;

final class Shop {

    static final long DAY = 24L * 60 * 60 * 1000;

    // ---- catalog, as read from catalog.json (Gson, lower-case names with underscores) ----

    static class Catalog {
        Config config;
        List<Country> countries;
        List<ShipOpt> shippingOptions;
        List<Promo> promoCodes;
        List<SeedUser> users;
        List<Producer> producers;
        List<Sale> sales;
    }

    static class Config {
        boolean enableCredits = true;
        boolean enablePromoCodes = true;
        int blanketPercentOff;
        String blanketPromoDisplay = "";
    }

    static class Country {
        long id;
        String name;
        boolean isDomestic;
        double intlCost;
        Map<String, Double> taxRates;
    }

    static class ShipOpt {
        long id;
        String displayName;
        int daysToShipStart;
        int daysToShipEnd;
        double flatCost;
        Double variableCost;
        Double freeOrderPriceThreshold;
        boolean isDefault;
        boolean isInternational;
    }

    static class Promo {
        String code;
        Integer percentOff;
        Double dollarOff;
        Double minimumSalePrice;
        Double expiresDays;
        boolean shippingApplicable;
        boolean onlyShipping;
        boolean noCreditAllowed;
        transient Date expires;
    }

    static class SeedUser {
        String email;
        String password;
        String name;
        String gender;
        double credit;
    }

    static class Producer {
        long id;
        String name;
        String tagLine;
        String description;
        String location;
    }

    static class Sale {
        long id;
        String identifier;
        String longHeadline;
        String longBlurb;
        String shortHeadline;
        String shortBlurb;
        String shareText;
        String productType;
        boolean isHoliday;
        boolean isCyberWeek;
        double startDays;
        double endDays;
        int maxQuantity = 3;
        int reservedTime = 15;
        long producerId;
        List<Option> options;
        List<Section> sections;
        transient Date start;
        transient Date end;
    }

    static class Option {
        long id;
        String name;
        String optionName;
        String optionType;
        double price;
        double stickerPrice;
        int inventory;
        transient Sale sale;
    }

    static class Section {
        String title;
        String contentHeader;
        String content;
        String type;
    }

    // ---- what the shop stores ----

    static class Credit {
        double remaining;
        boolean used;
    }

    static class Address {
        long id;
        String firstName, lastName, address, address2, companyName, city, state, postalCode;
        Country country;
    }

    static class Card {
        long id;
        String name, type, last4;
        int expMonth, expYear;
        Address billing;
    }

    static class StripeToken {
        String id, name, brand, last4;
        int expMonth, expYear;
        boolean used;
    }

    static class Pending {
        long id;
        Date created;
        Address ship;
        Address bill;
        Card card;
        Long shipOptionId;
    }

    static class User {
        long id;
        String email, password, name, gender, shareHash, facebookId, googleToken;
        Date created;
        boolean gcmEnabled;
        List<Credit> credits = new ArrayList<Credit>();
        Set<Long> waitList = new LinkedHashSet<Long>();
        Map<Long, Integer> cart = new LinkedHashMap<Long, Integer>();
        Date cartStart;
        List<Address> addresses = new ArrayList<Address>();
        List<Card> cards = new ArrayList<Card>();
        Address lastAddress;
        Card lastCard;
        Pending pending;
        List<JsonObject> orders = new ArrayList<JsonObject>();
    }

    /** One answer: the envelope's http_status, message and result; ok gives status "OK". */
    static final class Reply {
        final boolean ok;
        final int http;
        final String message;
        final JsonElement result;

        Reply(boolean ok, int http, String message, JsonElement result) {
            this.ok = ok;
            this.http = http;
            this.message = message;
            this.result = result;
        }
    }

    static Reply ok(JsonElement result) {
        return new Reply(true, 200, null, result);
    }

    static Reply ok(JsonElement result, String message) {
        return new Reply(true, 200, message, result);
    }

    static Reply err(int http, String message) {
        return new Reply(false, http, message, null);
    }

    static final Reply LOGIN = err(401, "Please log in again.");

    private final String base;
    private final long loaded = System.currentTimeMillis();
    private long clockOffset;
    private boolean stripeAccepts;
    private long nextId = 1;
    private int nextOrderNumber = 1001;

    private Config config;
    private final List<Country> countries;
    private final List<ShipOpt> domestic;
    private final Map<String, Promo> promos = new LinkedHashMap<String, Promo>();
    private final Map<Long, Producer> producers = new HashMap<Long, Producer>();
    private final Map<Long, Sale> sales = new LinkedHashMap<Long, Sale>();
    private final Map<Long, Option> options = new HashMap<Long, Option>();

    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final Map<String, StripeToken> stripeTokens = new HashMap<String, StripeToken>();
    private final Map<String, Long> gcmRegistrations = new LinkedHashMap<String, Long>();

    Shop(String base) {
        this.base = base;
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Catalog c;
        InputStream in = Shop.class.getResourceAsStream("catalog.json");
        if (in == null) {
            throw new IllegalStateException("stubserver/catalog.json is not on the class path");
        }
        try {
            c = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalog.class);
            in.close();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read stubserver/catalog.json", e);
        }
        config = c.config != null ? c.config : new Config();
        countries = c.countries;
        domestic = c.shippingOptions;
        for (Promo p : c.promoCodes) {
            p.expires = p.expiresDays == null ? null : new Date(loaded + (long) (p.expiresDays * DAY));
            promos.put(p.code.toUpperCase(Locale.US), p);
        }
        for (Producer p : c.producers) {
            producers.put(p.id, p);
        }
        for (Sale s : c.sales) {
            // Sale times are relative to loading. With startDays -1 and endDays 2, a sale began a
            // day before the shop was built and ends two days after, so, unlike the fixed dates of
            // a real shop, they shift with every start.
            s.start = new Date(loaded + (long) (s.startDays * DAY));
            s.end = new Date(loaded + (long) (s.endDays * DAY));
            if (s.sections == null) {
                s.sections = new ArrayList<Section>();
            }
            for (Option op : s.options) {
                op.sale = s;
                options.put(op.id, op);
            }
            sales.put(s.id, s);
        }
        for (SeedUser su : c.users) {
            User u = newUser(su.email, su.password, su.name);
            u.gender = su.gender;
            if (su.credit > 0) {
                Credit cr = new Credit();
                cr.remaining = su.credit;
                u.credits.add(cr);
            }
        }
    }

    // ---- controls used by StubServer (tests) ----

    synchronized void setStripeAccepts(boolean accepts) {
        stripeAccepts = accepts;
    }

    synchronized boolean stripeAccepts() {
        return stripeAccepts;
    }

    synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    synchronized List<String> gcmRegistrationIds() {
        return new ArrayList<String>(gcmRegistrations.keySet());
    }

    synchronized int inventory(long optionId) {
        Option op = options.get(optionId);
        return op == null ? -1 : op.inventory;
    }

    /**
     * Time here is the system clock plus whatever tests added through advanceClock, so
     * reservations, sales and promo codes can run out without waiting, where a real server follows
     * the real clock.
     */
    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private long id() {
        return nextId++;
    }

    // ---- routing ----

    synchronized Reply handle(String method, String path, int version, Map<String, String> q,
            Map<String, String> b, String token) {
        User u = token == null ? null : tokens.get(token);
        String key = method + " " + path;
        if (method.equals("GET") && path.startsWith("sale/")) {
            return sale(path.substring(5), u);
        }
        switch (key) {
            case "GET sales":
                // v1 (the first sync) lists the current sales, v0 every sale that has started
                return saleList(version == 1 ? "active" : "started", q, u, false);
            case "GET sales/collection":
                return saleList("collection", q, u, false);
            case "GET sales/active":
                return saleList("active", q, u, false);
            case "GET sales/holiday":
                return saleList("holiday", q, u, false);
            case "GET sales/c/holidaysales":
                return saleList("cyber", q, u, false);
            case "GET sales/most_recent":
                return u == null ? LOGIN : saleList("started", q, u, true);
            case "POST signup":
                return signup(b);
            case "POST access_token":
                return login(b);
            case "POST forgot_password":
                return forgotPassword(b);
            case "POST facebook/signup":
                return facebook(b);
            case "POST googleplus/signup/2":
                return google(b);
            case "POST account/gcm/register":
                return gcmRegister(b, u);
            case "POST account/gcm/unregister":
                return gcmUnregister(b, u);
            default:
                break;
        }
        if (!known(key)) {
            return err(404, "Unknown endpoint " + key);
        }
        if (u == null) {
            return LOGIN;
        }
        switch (key) {
            case "GET user":
                return ok(userJson(u));
            case "POST user":
                return updateUser(u, b);
            case "GET cart":
                expireCart(u);
                return ok(cartJson(u, null));
            case "POST cart":
                return addToCart(u, b);
            case "DELETE cart":
                return removeFromCart(u, q);
            case "GET wishlist":
                return waitList(u);
            case "POST wishlist":
                return addToWaitList(u, b.get("sale_id"));
            case "DELETE wishlist":
                return removeFromWaitList(u, q.get("sale_id"));
            case "POST checkout/start":
                return startCheckout(u);
            case "GET checkout/details":
                return ok(pendingJson(u, pending(u)));
            case "GET checkout/config":
                return ok(o("enable_credits", config.enableCredits, "enable_promo_codes", config.enablePromoCodes,
                        "blanket_percent_off", config.blanketPercentOff,
                        "blanket_promo_display", config.blanketPromoDisplay));
            case "GET checkout/address":
                return addressList(u);
            case "POST checkout/address":
                return saveAddress(u, b);
            case "POST checkout/shipping":
                return selectAddress(u, b.get("address_id"));
            case "GET valid_countries":
                return validCountries();
            case "GET checkout/billing":
                return cardList(u);
            case "POST checkout/billing":
                return billing(u, b);
            case "GET shipping_options/domestic":
                return ok(shipList(u, null));
            case "GET shipping_options/intl":
                return intlOptions(u, q.get("country_id"));
            case "GET checkout/promo":
                return promo(u, q.get("code"));
            case "POST checkout/process":
                return process(u, b);
            default:
                return err(404, "Unknown endpoint " + key);
        }
    }

    private static boolean known(String key) {
        switch (key) {
            case "GET user": case "POST user": case "GET cart": case "POST cart": case "DELETE cart":
            case "GET wishlist": case "POST wishlist": case "DELETE wishlist": case "POST checkout/start":
            case "GET checkout/details": case "GET checkout/config": case "GET checkout/address":
            case "POST checkout/address": case "POST checkout/shipping": case "GET valid_countries":
            case "GET checkout/billing": case "POST checkout/billing": case "GET shipping_options/domestic":
            case "GET shipping_options/intl": case "GET checkout/promo": case "POST checkout/process":
                return true;
            default:
                return false;
        }
    }

    // ---- sales ----

    private boolean visible(Sale s) {
        return !"NOT_VISIBLE".equals(s.productType);
    }

    private boolean started(Sale s) {
        return s.start.getTime() <= now();
    }

    private boolean active(Sale s) {
        return s.start.getTime() < now() && now() < s.end.getTime();
    }

    private boolean soldOut(Sale s) {
        for (Option op : s.options) {
            if (op.inventory > 0) {
                return false;
            }
        }
        return true;
    }

    private Reply saleList(String which, Map<String, String> q, User u, boolean single) {
        List<Sale> list = new ArrayList<Sale>();
        for (Sale s : sales.values()) {
            if (!visible(s) || !started(s)) {
                continue;
            }
            boolean in;
            switch (which) {
                case "active": in = active(s); break;
                case "collection": in = "COLLECTION".equals(s.productType); break;
                case "holiday": in = s.isHoliday; break;
                case "cyber": in = s.isCyberWeek; break;
                default: in = true; break;
            }
            if (in) {
                list.add(s);
            }
        }
        // newest first
        Collections.sort(list, new Comparator<Sale>() {
            @Override
            public int compare(Sale a, Sale c) {
                return c.start.compareTo(a.start);
            }
        });
        if (single) {
            return list.isEmpty() ? err(404, "There is no sale yet.") : ok(saleJson(list.get(0), u, true));
        }
        int limit = Integer.MAX_VALUE;
        try {
            if (q.get("limit") != null) {
                limit = Integer.parseInt(q.get("limit"));
            }
        } catch (NumberFormatException e) {
            return err(400, "Bad limit.");
        }
        // sections come unless the caller asks for none
        boolean sections = !"false".equals(q.get("include_sections"));
        JsonArray a = new JsonArray();
        for (Sale s : list) {
            if (a.size() >= limit) {
                break;
            }
            a.add(saleJson(s, u, sections));
        }
        return ok(a);
    }

    private Reply sale(String idOrIdentifier, User u) {
        for (Sale s : sales.values()) {
            if (String.valueOf(s.id).equals(idOrIdentifier) || idOrIdentifier.equals(s.identifier)) {
                return ok(saleJson(s, u, true));
            }
        }
        return err(404, "Sale not found.");
    }

    private String img(Sale s, String name) {
        return base + "/img/" + s.id + "/" + name + ".png";
    }

    private JsonObject saleJson(Sale s, User u, boolean withSections) {
        Producer p = producers.get(s.producerId);
        JsonArray images = new JsonArray();
        images.add(o("type", "banner", "path", img(s, "banner")));
        images.add(o("type", "feature", "path", img(s, "feature"), "thumbnail", img(s, "feature_thumb")));
        images.add(o("type", "share", "path", img(s, "share")));
        JsonArray opts = new JsonArray();
        for (Option op : s.options) {
            opts.add(optionJson(op, u));
        }
        JsonArray sects = new JsonArray();
        if (withSections) {
            int n = 0;
            for (Section sc : s.sections) {
                n++;
                sects.add(o("id", s.id * 100 + n, "title", sc.title,
                        "content_header", sc.contentHeader != null ? sc.contentHeader : sc.title,
                        "content", sc.content, "ordinal", n, "type", sc.type != null ? sc.type : "SECTION",
                        "image", o("type", "section", "path", img(s, "s" + n))));
            }
        }
        return o("id", s.id, "identifier", s.identifier, "long_headline", s.longHeadline,
                "long_blurb", s.longBlurb, "short_headline", s.shortHeadline,
                "short_blurb", s.shortBlurb != null ? s.shortBlurb : "", "share_text", s.shareText,
                "start_time", s.start, "end_time", s.end, "max_quantity", s.maxQuantity,
                "reserved_time", s.reservedTime, "product_type", s.productType, "is_holiday", s.isHoliday,
                "is_cyber_week", s.isCyberWeek, "in_waitlist", u != null && u.waitList.contains(s.id),
                "producer", p == null ? o("id", 0, "name", "") : o("id", p.id, "name", p.name,
                        "tag_line", p.tagLine, "description", p.description, "location", p.location),
                "images", images, "options", opts, "sections", sects);
    }

    private JsonObject optionJson(Option op, User u) {
        Integer mine = u == null ? null : u.cart.get(op.id);
        return o("id", op.id, "name", op.name != null ? op.name : op.sale.shortHeadline,
                "option_name", op.optionName, "option_type", op.optionType,
                "price", money(op.price), "sticker_price", money(op.stickerPrice),
                "photo_url", o("path", img(op.sale, "opt" + op.id)),
                "inventory", o("inventory_remaining", op.inventory, "amount_in_users_cart", mine == null ? 0 : mine));
    }

    // ---- accounts ----

    private User newUser(String email, String password, String name) {
        User u = new User();
        u.id = id();
        u.email = email;
        u.password = password;
        u.name = name;
        u.created = new Date(now());
        u.shareHash = Long.toHexString(u.id * 7919 + 0x5eed);
        users.put(u.id, u);
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private Reply token(User u) {
        String t = "tok-" + UUID.randomUUID();
        tokens.put(t, u);
        return ok(o("access_token", t));
    }

    private static String norm(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.US);
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Reply signup(Map<String, String> b) {
        String email = norm(b.get("email"));
        String pass = b.get("pass");
        if (!validEmail(email)) {
            return err(400, "Please enter a valid email address.");
        }
        if (pass == null || pass.length() < 4) {
            return err(400, "Your password needs at least 4 characters.");
        }
        if (byEmail(email) != null) {
            return err(409, "An account with that email already exists.");
        }
        return token(newUser(email, pass, null));
    }

    private Reply login(Map<String, String> b) {
        User u = byEmail(norm(b.get("email")));
        if (u == null || u.password == null || !u.password.equals(b.get("pass"))) {
            return err(401, "Wrong email or password.");
        }
        return token(u);
    }

    private Reply forgotPassword(Map<String, String> b) {
        User u = byEmail(norm(b.get("email")));
        if (u == null) {
            return err(404, "There is no account with that email.");
        }
        // No email is sent; only the answer says one was, where a real password reset would mail
        // the user.
        return ok(null, "We sent you an email to reset your password.");
    }

    private Reply facebook(Map<String, String> b) {
        String fbId = b.get("facebook_id");
        if (fbId == null || fbId.isEmpty()) {
            return err(400, "Facebook sign-in failed.");
        }
        User u = null;
        for (User x : users.values()) {
            if (fbId.equals(x.facebookId)) {
                u = x;
            }
        }
        String email = norm(b.get("email"));
        if (u == null && validEmail(email)) {
            u = byEmail(email);
        }
        if (u == null) {
            u = newUser(validEmail(email) ? email : fbId + "@facebook.example", null, b.get("name"));
            u.gender = b.get("gender");
        }
        u.facebookId = fbId;
        return token(u);
    }

    private Reply google(Map<String, String> b) {
        String auth = b.get("auth_token");
        if (auth == null || auth.isEmpty()) {
            return err(400, "Google sign-in failed.");
        }
        for (User x : users.values()) {
            if (auth.equals(x.googleToken)) {
                return token(x);
            }
        }
        String email = validEmail(norm(auth)) ? norm(auth)
                : "g" + Integer.toHexString(auth.hashCode()) + "@gplus.example";
        User u = byEmail(email);
        if (u == null) {
            u = newUser(email, null, null);
        }
        u.googleToken = auth;
        return token(u);
    }

    private JsonObject userJson(User u) {
        JsonArray emails = new JsonArray();
        emails.add(o("id", u.id, "email", u.email, "primary", true));
        return o("id", u.id, "name", u.name, "created", u.created, "gender", u.gender,
                "share_hash", u.shareHash, "gcm_enabled", u.gcmEnabled, "emails", emails);
    }

    private Reply updateUser(User u, Map<String, String> b) {
        String newPw = b.get("new_password");
        String oldPw = b.get("old_password");
        if (newPw != null || oldPw != null) {
            if (newPw == null || oldPw == null) {
                return err(400, "Give both your old and your new password.");
            }
            if (u.password != null && !u.password.equals(oldPw)) {
                return err(400, "Your old password is not right.");
            }
            if (newPw.length() < 4) {
                return err(400, "Your password needs at least 4 characters.");
            }
        }
        if (newPw != null) {
            u.password = newPw;
        }
        if (b.get("name") != null && !b.get("name").trim().isEmpty()) {
            u.name = b.get("name").trim();
        }
        if (b.get("gcm") != null) {
            u.gcmEnabled = Boolean.parseBoolean(b.get("gcm"));
        }
        return ok(userJson(u));
    }

    private Reply gcmRegister(Map<String, String> b, User u) {
        String reg = b.get("registration_id");
        if (reg == null || reg.isEmpty()) {
            return err(400, "No registration id.");
        }
        boolean off = Boolean.parseBoolean(b.get("unregistered"));
        if (off) {
            gcmRegistrations.remove(reg);
        } else {
            gcmRegistrations.put(reg, u == null ? null : u.id);
        }
        if (u != null) {
            u.gcmEnabled = !off;
        }
        return ok(null);
    }

    private Reply gcmUnregister(Map<String, String> b, User u) {
        String reg = b.get("registration_id");
        if (reg == null || !gcmRegistrations.containsKey(reg)) {
            return err(404, "That device is not registered.");
        }
        Long owner = gcmRegistrations.remove(reg);
        User o = owner == null ? u : users.get(owner);
        if (o != null) {
            o.gcmEnabled = false;
        }
        return ok(null);
    }

    // ---- cart ----

    private int reservedMinutes(User u) {
        int m = 15;
        boolean first = true;
        for (Long id : u.cart.keySet()) {
            int r = options.get(id).sale.reservedTime;
            m = first ? r : Math.min(m, r);
            first = false;
        }
        return m;
    }

    /** A cart whose reservation ran out gives its inventory back and is emptied; true if so. */
    private boolean expireCart(User u) {
        if (u.cart.isEmpty() || u.cartStart == null
                || now() < u.cartStart.getTime() + reservedMinutes(u) * 60000L) {
            return false;
        }
        for (Map.Entry<Long, Integer> e : u.cart.entrySet()) {
            options.get(e.getKey()).inventory += e.getValue();
        }
        u.cart.clear();
        return true;
    }

    private double cartPrice(User u) {
        double p = 0;
        for (Map.Entry<Long, Integer> e : u.cart.entrySet()) {
            p += options.get(e.getKey()).price * e.getValue();
        }
        return round(p);
    }

    private JsonObject cartJson(User u, JsonObject stockError) {
        JsonArray items = new JsonArray();
        JsonArray inv = new JsonArray();
        for (Map.Entry<Long, Integer> e : u.cart.entrySet()) {
            Option op = options.get(e.getKey());
            items.add(o("product_option_id", op.id, "quantity", e.getValue(),
                    "sale_expired", now() >= op.sale.end.getTime(), "sale_started", started(op.sale),
                    "name", op.name != null ? op.name : op.sale.shortHeadline, "option_name", op.optionName,
                    "photo_url", img(op.sale, "opt" + op.id), "price", money(op.price)));
            inv.add(o("id", op.id, "inventory_remaining", op.inventory, "amount_in_users_cart", e.getValue()));
        }
        JsonArray credits = new JsonArray();
        for (Credit c : u.credits) {
            credits.add(o("used", c.used, "remaining_value", money(c.remaining)));
        }
        // three suggestions (the add-to-cart screen shows three) or none
        JsonArray suggested = new JsonArray();
        Set<Long> inCart = new LinkedHashSet<Long>();
        for (Long id : u.cart.keySet()) {
            inCart.add(options.get(id).sale.id);
        }
        for (Sale s : sales.values()) {
            if (suggested.size() < 3 && visible(s) && active(s) && !soldOut(s) && !inCart.contains(s.id)) {
                suggested.add(o("name", s.shortHeadline, "permalink", s.identifier,
                        "image", o("path", img(s, "feature_thumb"))));
            }
        }
        if (suggested.size() < 3) {
            suggested = new JsonArray();
        }
        return o("reserved_time", reservedMinutes(u),
                "expiration_start", u.cartStart != null ? u.cartStart : new Date(now()),
                "items", items, "user_credit", credits, "inventory", inv, "suggested", suggested,
                "stock_error", stockError);
    }

    private static JsonObject stockError(boolean expired, boolean inactive, Long optionId, JsonArray changed) {
        return o("expired", expired, "inactive_sale", inactive, "product_option_id", optionId,
                "changed_quantities", changed != null ? changed : new JsonArray());
    }

    private static Long asLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Sets the option's quantity in the cart to qty (0 removes it), reserving inventory. */
    private Reply addToCart(User u, Map<String, String> b) {
        Long id = asLong(b.get("product_option_id"));
        Long qtyL = asLong(b.get("qty"));
        Option op = id == null ? null : options.get(id);
        if (op == null || qtyL == null || qtyL < 0) {
            return err(400, "That item could not be added.");
        }
        expireCart(u);
        if (!active(op.sale) || !visible(op.sale)) {
            return ok(cartJson(u, stockError(false, true, null, null)));
        }
        int cur = u.cart.containsKey(id) ? u.cart.get(id) : 0;
        int want = qtyL.intValue();
        JsonObject se = null;
        if (want > op.sale.maxQuantity) {
            want = op.sale.maxQuantity;
            JsonArray changed = new JsonArray();
            changed.add(o("product_option_id", op.id, "quantity", want));
            se = stockError(false, false, null, changed);
        }
        if (want - cur > op.inventory) {
            // not enough left: the cart keeps what it had
            return ok(cartJson(u, stockError(false, false, op.id, null)));
        }
        op.inventory -= want - cur;
        if (want == 0) {
            u.cart.remove(id);
        } else {
            u.cart.put(id, want);
            u.cartStart = new Date(now());
        }
        return ok(cartJson(u, se));
    }

    private Reply removeFromCart(User u, Map<String, String> q) {
        expireCart(u);
        Long id = asLong(q.get("product_option_id"));
        Integer had = id == null ? null : u.cart.remove(id);
        if (had != null) {
            options.get(id).inventory += had;
        }
        return ok(cartJson(u, null));
    }

    // ---- wait list ----

    private Reply waitList(User u) {
        JsonArray a = new JsonArray();
        for (Long id : u.waitList) {
            a.add(o("sale_id", id));
        }
        return ok(a);
    }

    private Reply addToWaitList(User u, String saleId) {
        Long id = asLong(saleId);
        if (id == null || !sales.containsKey(id)) {
            return err(404, "Sale not found.");
        }
        u.waitList.add(id);
        return waitList(u);
    }

    private Reply removeFromWaitList(User u, String saleId) {
        Long id = asLong(saleId);
        if (id == null || !u.waitList.remove(id)) {
            return err(404, "That sale is not on your wait list.");
        }
        return waitList(u);
    }

    // ---- checkout ----

    private Pending pending(User u) {
        if (u.pending == null) {
            Pending p = new Pending();
            p.id = id();
            p.created = new Date(now());
            p.ship = u.lastAddress;
            p.bill = u.lastCard != null && u.lastCard.billing != null ? u.lastCard.billing : u.lastAddress;
            p.card = u.lastCard;
            u.pending = p;
        }
        return u.pending;
    }

    private Reply startCheckout(User u) {
        if (expireCart(u)) {
            return err(400, "Your cart expired.");
        }
        if (u.cart.isEmpty()) {
            return err(400, "Your cart is empty.");
        }
        u.pending = null;
        return ok(pendingJson(u, pending(u)));
    }

    private Country country(Long id) {
        for (Country c : countries) {
            if (id != null && c.id == id) {
                return c;
            }
        }
        return null;
    }

    private static JsonObject countryJson(Country c) {
        return o("id", c.id, "name", c.name, "is_domestic", c.isDomestic);
    }

    private static JsonObject addressJson(Address a) {
        if (a == null) {
            return null;
        }
        return o("id", a.id, "first_name", a.firstName, "last_name", a.lastName, "address", a.address,
                "address2", a.address2, "address_2", a.address2, "company_name", a.companyName, "city", a.city,
                "state", a.state, "postal_code", a.postalCode, "country", countryJson(a.country));
    }

    private static JsonObject cardJson(Card c) {
        if (c == null) {
            return null;
        }
        return o("id", c.id, "name", c.name, "card_type", c.type, "card_last4", c.last4,
                "exp_month", c.expMonth, "exp_year", c.expYear);
    }

    /** The options for an address's country: the domestic list, or the one international option. */
    private List<ShipOpt> shipOptions(Address a) {
        if (a == null || a.country.isDomestic) {
            return domestic;
        }
        ShipOpt s = new ShipOpt();
        s.id = 100 + a.country.id;
        s.displayName = "International (" + a.country.name + ")";
        s.daysToShipStart = 7;
        s.daysToShipEnd = 21;
        s.flatCost = a.country.intlCost;
        s.isInternational = true;
        s.isDefault = true;
        List<ShipOpt> l = new ArrayList<ShipOpt>();
        l.add(s);
        return l;
    }

    /** Free when the order (less credit and promo) reaches the option's threshold. */
    private static JsonObject shipJson(ShipOpt s, double priceLessPromo) {
        boolean free = s.freeOrderPriceThreshold != null && priceLessPromo >= s.freeOrderPriceThreshold;
        return o("id", s.id, "display_name", s.displayName, "days_to_ship_start", s.daysToShipStart,
                "days_to_ship_end", s.daysToShipEnd, "flat_cost", money(s.flatCost), "is_free", free,
                "is_variable_delivery", false, "is_variable_price", s.variableCost != null,
                "is_international", s.isInternational,
                "variable_cost", s.variableCost == null ? null : money(s.variableCost), "is_default", s.isDefault,
                "free_order_price_threshold", s.freeOrderPriceThreshold == null ? null
                        : money(s.freeOrderPriceThreshold));
    }

    private JsonArray shipList(User u, Address a) {
        JsonArray l = new JsonArray();
        double price = totals(u, null, null, null).priceLessPromo;
        for (ShipOpt s : shipOptions(a)) {
            l.add(shipJson(s, price));
        }
        return l;
    }

    private ShipOpt chosenOption(Pending p) {
        List<ShipOpt> l = shipOptions(p.ship);
        for (ShipOpt s : l) {
            if (p.shipOptionId != null && s.id == p.shipOptionId) {
                return s;
            }
        }
        for (ShipOpt s : l) {
            if (s.isDefault) {
                return s;
            }
        }
        return l.get(0);
    }

    private Double taxRate(Address a) {
        if (a == null || a.country.taxRates == null || a.state == null) {
            return null;
        }
        return a.country.taxRates.get(a.state.trim().toUpperCase(Locale.US));
    }

    private JsonObject pendingJson(User u, Pending p) {
        Double tax = taxRate(p.ship);
        ShipOpt chosen = chosenOption(p);
        double price = totals(u, null, null, null).priceLessPromo;
        return o("id", p.id, "is_active", true, "created", p.created, "checkout_cart", cartJson(u, null),
                "shipping_address", addressJson(p.ship), "billing_address", addressJson(p.bill),
                "billing_info", cardJson(p.card), "shipping_options", shipList(u, p.ship),
                "shipping_option", shipJson(chosen, price), "tax_rate", tax == null ? null : o("tax_rate", tax),
                "promo_code", null);
    }

    private Reply addressList(User u) {
        JsonArray a = new JsonArray();
        for (Address x : u.addresses) {
            a.add(addressJson(x));
        }
        return ok(a);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Reads an address from fields named prefix + first_name etc.; null when one is missing. */
    private Address readAddress(Map<String, String> b, String prefix) {
        Country c = country(asLong(b.get(prefix + "country_id")));
        if (c == null || blank(b.get(prefix + "first_name")) || blank(b.get(prefix + "address"))
                || blank(b.get(prefix + "city")) || (c.isDomestic && blank(b.get(prefix + "postal_code")))) {
            return null;
        }
        Address a = new Address();
        a.firstName = b.get(prefix + "first_name");
        a.lastName = b.get(prefix + "last_name");
        a.address = b.get(prefix + "address");
        a.address2 = b.get(prefix + "address_2");
        a.companyName = b.get(prefix + "company_name");
        a.city = b.get(prefix + "city");
        a.state = b.get(prefix + "state");
        a.postalCode = b.get(prefix + "postal_code");
        a.country = c;
        return a;
    }

    private Address findAddress(User u, Long id) {
        for (Address a : u.addresses) {
            if (id != null && a.id == id) {
                return a;
            }
        }
        return null;
    }

    private Reply saveAddress(User u, Map<String, String> b) {
        Address a = readAddress(b, "");
        if (a == null) {
            return err(400, "Please fill in the name, street, city, postal code and a country we ship to.");
        }
        Address old = findAddress(u, asLong(b.get("id")));
        if (old != null) {
            a.id = old.id;
            u.addresses.set(u.addresses.indexOf(old), a);
        } else {
            a.id = id();
            u.addresses.add(a);
        }
        Pending p = pending(u);
        if (Boolean.parseBoolean(b.get("set_for_checkout"))) {
            p.ship = a;
            u.lastAddress = a;
            if (p.bill == null || p.bill == old) {
                p.bill = a;
            }
        }
        return ok(pendingJson(u, p));
    }

    private Reply selectAddress(User u, String addressId) {
        Address a = findAddress(u, asLong(addressId));
        if (a == null) {
            return err(404, "Address not found.");
        }
        Pending p = pending(u);
        p.ship = a;
        u.lastAddress = a;
        if (p.bill == null) {
            p.bill = a;
        }
        return ok(pendingJson(u, p));
    }

    private Reply validCountries() {
        JsonArray a = new JsonArray();
        for (Country c : countries) {
            a.add(countryJson(c));
        }
        return ok(a);
    }

    private Reply cardList(User u) {
        JsonArray a = new JsonArray();
        for (Card c : u.cards) {
            a.add(cardJson(c));
        }
        return ok(a);
    }

    private Reply billing(User u, Map<String, String> b) {
        Pending p = pending(u);
        if (b.get("card_id") != null) {
            for (Card c : u.cards) {
                if (String.valueOf(c.id).equals(b.get("card_id").trim())) {
                    p.card = c;
                    p.bill = c.billing != null ? c.billing : p.bill;
                    u.lastCard = c;
                    return ok(pendingJson(u, p));
                }
            }
            return err(404, "Card not found.");
        }
        StripeToken t = stripeTokens.get(b.get("stripe_id"));
        if (t == null || t.used) {
            return err(400, "That card could not be saved; please enter it again.");
        }
        Address bill;
        if (b.get("address_id") != null) {
            bill = findAddress(u, asLong(b.get("address_id")));
            if (bill == null) {
                return err(404, "Address not found.");
            }
        } else {
            bill = readAddress(b, "address_");
            if (bill == null) {
                return err(400, "Please fill in the billing address.");
            }
            bill.id = id();
        }
        t.used = true;
        Card c = new Card();
        c.id = id();
        c.name = b.get("name") != null ? b.get("name") : t.name;
        c.type = !blank(b.get("card_type")) ? b.get("card_type") : t.brand;
        c.last4 = !blank(b.get("last_4")) ? b.get("last_4") : t.last4;
        c.expMonth = asLong(b.get("exp_month")) != null ? asLong(b.get("exp_month")).intValue() : t.expMonth;
        c.expYear = asLong(b.get("exp_year")) != null ? asLong(b.get("exp_year")).intValue() : t.expYear;
        c.billing = bill;
        if (Boolean.parseBoolean(b.get("save_card"))) {
            u.cards.add(c);
            u.lastCard = c;
        }
        p.card = c;
        p.bill = bill;
        return ok(pendingJson(u, p));
    }

    private Reply intlOptions(User u, String countryId) {
        Country c = country(asLong(countryId));
        if (c == null) {
            return err(404, "We do not ship to that country.");
        }
        Address a = new Address();
        a.country = c;
        return ok(shipList(u, a));
    }

    private static JsonObject promoJson(Promo p) {
        return o("code", p.code, "percent_off", p.percentOff, "dollar_off", p.dollarOff == null ? null
                : money(p.dollarOff), "minimum_sale_price", p.minimumSalePrice == null ? null
                : money(p.minimumSalePrice), "expiration_time", p.expires, "shipping_applicable", p.shippingApplicable,
                "only_shipping", p.onlyShipping, "no_credit_allowed", p.noCreditAllowed);
    }

    /** Null when the code is usable on this cart, else why not. */
    private String promoProblem(User u, Promo p) {
        if (p == null) {
            return "That code is not valid.";
        }
        if (p.expires != null && p.expires.getTime() < now()) {
            return "That code has expired.";
        }
        if (p.minimumSalePrice != null && cartPrice(u) < p.minimumSalePrice) {
            return "That code needs an order of at least $" + money(p.minimumSalePrice) + ".";
        }
        return null;
    }

    private Reply promo(User u, String code) {
        Promo p = code == null ? null : promos.get(code.trim().toUpperCase(Locale.US));
        String problem = promoProblem(u, p);
        return problem != null ? err(404, problem) : ok(promoJson(p));
    }

    /** The figures of an order, computed as the app's PendingOrder computes them. */
    static final class Totals {
        double price, credit, priceLessPromo, shipping, promoOff, tax, total;
    }

    private Totals totals(User u, Promo promo, ShipOpt ship, Double taxRate) {
        Totals t = new Totals();
        t.price = cartPrice(u);
        double credits = 0;
        for (Credit c : u.credits) {
            if (!c.used) {
                credits += c.remaining;
            }
        }
        t.credit = (promo != null && promo.noCreditAllowed) || !config.enableCredits ? 0 : Math.min(credits, t.price);
        double product = t.price - t.credit;
        if (promo != null && !promo.shippingApplicable) {
            t.promoOff = Math.min(product, promo.percentOff != null && promo.percentOff > 0
                    ? product * promo.percentOff / 100.0 : promo.dollarOff != null ? promo.dollarOff : 0);
        }
        t.priceLessPromo = round(product - t.promoOff);
        if (ship != null) {
            boolean free = ship.freeOrderPriceThreshold != null && t.priceLessPromo >= ship.freeOrderPriceThreshold;
            t.shipping = free ? 0 : ship.variableCost != null && ship.variableCost > 0 ? ship.variableCost : ship.flatCost;
        }
        product += t.shipping;
        if (promo != null && promo.shippingApplicable) {
            t.promoOff = Math.min(product, promo.percentOff != null && promo.percentOff > 0
                    ? product * promo.percentOff / 100.0 : promo.dollarOff != null ? promo.dollarOff : 0);
        }
        double beforeTax = product - t.promoOff;
        t.tax = round(taxRate == null ? 0 : beforeTax * taxRate / 100.0);
        t.promoOff = round(t.promoOff);
        t.total = round(beforeTax + t.tax);
        return t;
    }

    private JsonObject orderJson(String status, String message, User u, Pending p, Totals t, Promo promo) {
        boolean done = "COMPLETED".equals(status);
        JsonArray items = new JsonArray();
        if (done) {
            for (Map.Entry<Long, Integer> e : u.cart.entrySet()) {
                items.add(o("product_option_id", e.getKey(), "quantity", e.getValue()));
            }
        }
        return o("display_order_id", done ? "DN-" + nextOrderNumber++ : null, "completion_status", status,
                "error_message", message, "items", items,
                "amount_charged", money(done ? t.total : 0), "shipping_charged", money(done ? t.shipping : 0),
                "tax_charged", money(done ? t.tax : 0), "promo_amount_applied", money(done ? t.promoOff : 0),
                "promo_code", done && promo != null ? promoJson(promo) : null, "tracking_number", null,
                "shipping_company", "USPS", "created", new Date(now()),
                "shipping_address", addressJson(p == null ? null : p.ship),
                "billing_address", addressJson(p == null ? null : p.bill),
                "billing_info", cardJson(p == null ? null : p.card));
    }

    /**
     * Turns the pending order into an order. Business failures answer OK with a completion status
     * other than COMPLETED and an error message, as the confirm screen reads them.
     */
    private Reply process(User u, Map<String, String> b) {
        Pending p = u.pending;
        if (p == null) {
            return err(400, "There is no checkout in progress.");
        }
        if (expireCart(u)) {
            return ok(orderJson("CART_EXPIRED", "Your cart expired; its items were released.", u, p, null, null));
        }
        if (u.cart.isEmpty()) {
            return ok(orderJson("CART_ERROR", "Your cart is empty.", u, p, null, null));
        }
        Map<Long, Integer> confirmed = new LinkedHashMap<Long, Integer>();
        String conf = b.get("order_item_confirmation");
        for (String part : conf == null ? new String[0] : conf.split(",")) {
            String[] kv = part.trim().split(":");
            if (kv.length == 2 && asLong(kv[0]) != null && asLong(kv[1]) != null) {
                confirmed.put(asLong(kv[0]), asLong(kv[1]).intValue());
            }
        }
        if (!confirmed.equals(u.cart)) {
            return ok(orderJson("CART_ERROR", "Your cart changed; please check it again.", u, p, null, null));
        }
        for (Long id : u.cart.keySet()) {
            if (!active(options.get(id).sale)) {
                return ok(orderJson("CART_ERROR", options.get(id).sale.shortHeadline + " is no longer on sale.",
                        u, p, null, null));
            }
        }
        if (p.ship == null) {
            return ok(orderJson("CART_ERROR", "Please add a shipping address.", u, p, null, null));
        }
        ShipOpt ship = null;
        for (ShipOpt s : shipOptions(p.ship)) {
            if (String.valueOf(s.id).equals(b.get("shipping"))) {
                ship = s;
            }
        }
        if (ship == null) {
            return ok(orderJson("INVALID_CONTRY", "That shipping method does not go to " + p.ship.country.name + ".",
                    u, p, null, null));
        }
        if (p.card == null) {
            return ok(orderJson("STRIPE_EXCEPTION", "Please add a card.", u, p, null, null));
        }
        Promo promo = null;
        String code = b.get("promo_code");
        if (code != null) {
            promo = promos.get(code.trim().toUpperCase(Locale.US));
            if (promo == null && config.blanketPercentOff > 0 && code.equals(config.blanketPromoDisplay)) {
                promo = new Promo();
                promo.code = code;
                promo.percentOff = config.blanketPercentOff;
                promo.noCreditAllowed = true;
            } else if (promoProblem(u, promo) != null) {
                return ok(orderJson("CART_ERROR", promoProblem(u, promo), u, p, null, null));
            }
        }
        Totals t = totals(u, promo, ship, taxRate(p.ship));
        // Completing the order charges nothing: amount_charged is only the computed total, and
        // neither the Stripe token nor stripeAccepts is consulted here, where a real order is paid
        // by charging the card.
        JsonObject order = orderJson("COMPLETED", null, u, p, t, promo);
        double credit = t.credit;
        for (Credit c : u.credits) {
            if (!c.used && credit > 0) {
                double take = Math.min(c.remaining, credit);
                c.remaining = round(c.remaining - take);
                credit -= take;
                c.used = c.remaining <= 0;
            }
        }
        u.orders.add(order);
        u.cart.clear();
        u.cartStart = null;
        u.pending = null;
        return ok(order);
    }

    // ---- Stripe's token endpoint (stand-in): StubServer calls this when cards are accepted ----

    synchronized JsonObject issueStripeToken(String name, String brand, String last4, int expMonth, int expYear,
            String country) {
        // This stands in for Stripe's token endpoint but takes no card number or CVC, so nothing
        // is validated or declined here, whereas Stripe itself checks the number, expiry and CVC
        // before it issues a token.
        StripeToken t = new StripeToken();
        t.id = "tok_" + UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        t.name = name;
        t.brand = brand;
        t.last4 = last4;
        t.expMonth = expMonth;
        t.expYear = expYear;
        stripeTokens.put(t.id, t);
        // These fields are fixed where Stripe reports the card's own values: cvc_check is always
        // pass, funding is always credit and country is always US. The fingerprint hashes last4
        // and the expiry year, where Stripe's identifies the card number, and the card id reuses
        // the token's suffix instead of having its own.
        JsonObject card = o("id", "card_" + t.id.substring(4), "object", "card", "brand", brand, "type", brand,
                "last4", last4, "exp_month", expMonth, "exp_year", expYear, "name", name, "cvc_check", "pass",
                "funding", "credit", "country", "US", "fingerprint", Integer.toHexString((last4 + expYear).hashCode()),
                "address_country", country);
        return o("id", t.id, "object", "token", "type", "card", "used", false, "livemode", false,
                "created", now() / 1000, "client_ip", "127.0.0.1", "card", card);
    }
}
