/*
 * Stand-in for the app's backend: a small working replacement of the HTTP API declared in api/ApiService.kt (answers in
 * the ApiResult shape {code, message, result}, pages as {records, total}) and of the agreement pages of api/Constants.kt.
 * It runs in-process on the JDK's HttpServer at 127.0.0.1 on a free port; its state lives in memory, seeded from
 * seed.json on the class path, and every answer is computed from that state and the request. Users are known by the
 * token of the X-Access-Token header. WeChat is not rebuilt: a wxCode stands for the WeChat account, and an order stays
 * unpaid until a test calls markOrderPaid.
 */
package sadaserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import sadaserver.Model.*;

public final class SadaServer {

    /** An order as tests see it. */
    public static final class Order {
        public String orderId, userId, productIds, amount, resourceName, createTime, payTime;
        public int payType, total;
        public boolean paid;
    }

    private interface Route {
        Object call(Req r);
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class Req {
        String method, path, device;
        final Map<String, String> q = new HashMap<>();
        byte[] body;
        User user;

        String need(String k) {
            String v = q.get(k);
            if (v == null || v.isEmpty()) throw new ApiError(400, "缺少参数" + k);
            return v;
        }

        int num(String k, int def) {
            String v = q.get(k);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        }

        /** The body's fields, from a JSON object or a form. */
        Map<String, String> form() {
            String s = new String(body, StandardCharsets.UTF_8).trim();
            Map<String, String> f = new HashMap<>();
            if (s.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : new Gson().fromJson(s, JsonObject.class).entrySet())
                    f.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
            } else {
                parse(s, f);
            }
            return f;
        }
    }

    private static final long DAY = 86_400_000L;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Seed seed;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final Map<String, Ep> eps = new HashMap<>();
    private final Map<String, Drama> dramas = new LinkedHashMap<>();
    private final Map<String, Clip> clips = new HashMap<>();
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> codeExpiry = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String[]> devices = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextUser;
    private String base;

    private SadaServer() throws IOException {
        try (InputStreamReader in = new InputStreamReader(SadaServer.class.getResourceAsStream("/sadaserver/seed.json"),
                StandardCharsets.UTF_8)) {
            seed = gson.fromJson(in, Seed.class);
        }
        for (Album a : seed.albums) {
            albums.put(a.id, a);
            for (int i = 1; i <= a.episodes; i++) {
                Ep e = new Ep();
                e.id = a.id + String.format("%02d", i);
                e.album = a;
                e.num = i;
                e.free = i <= a.free;
                e.plays = a.plays / i;
                e.likes = a.likes / i;
                a.eps.add(e);
                eps.put(e.id, e);
            }
        }
        for (Drama d : seed.dramas) {
            dramas.put(d.id, d);
            for (int i = 1; i <= d.episodes; i++) {
                Clip c = new Clip();
                c.id = d.id + String.format("%02d", i);
                c.drama = d;
                c.num = i;
                c.free = i <= d.free;
                c.likes = d.likes / i;
                d.clips.add(c);
                clips.put(c.id, c);
            }
        }
        for (Share s : seed.shares) shares.put(s.id, s);
        for (Listener l : seed.users) {
            User u = newUser();
            u.nickName = l.nickName;
            u.city = l.city;
            u.playSeconds = l.playSeconds;
        }
        for (Cmt c : seed.comments) {
            Comment m = new Comment();
            m.albumId = c.albumId;
            m.userId = String.valueOf(c.user);
            m.content = c.content;
            m.time = c.time;
            comments.add(m);
        }
        routes();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "sada-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/sada-app/", this::api);
        http.createContext("/", this::files);
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static SadaServer start() throws IOException {
        SadaServer s = new SadaServer();
        s.http.start();
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        System.out.println("[SadaServer] listening at " + s.base);
        return s;
    }

    /** The app's API base URL, e.g. "http://127.0.0.1:PORT/"; the agreement pages are at baseUrl() + "agreement?id=N". */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The code last sent by sms to this phone, or null. */
    public synchronized String lastVerifyCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Copies of all orders, oldest first. */
    public synchronized List<Order> orders() {
        List<Order> list = new ArrayList<>();
        for (Order o : orders.values()) list.add(gson.fromJson(gson.toJson(o), Order.class));
        return list;
    }

    /** The feedback received, oldest first. */
    public synchronized List<Map<String, String>> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Marks an unpaid order paid and grants what it bought: VIP days of the package's kind, or the episodes. */
    public synchronized boolean markOrderPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return false;
        // Payment is recorded only through this call; with WeChat Pay the merchant backend learns
        // of a payment from WeChat's payment notification, and no route here receives one.
        o.paid = true;
        o.payTime = time(System.currentTimeMillis());
        User u = users.get(o.userId);
        if (u == null) return true;
        if (o.payType == 1 || o.payType == 4) {
            Pkg p = pkg(o.productIds);
            u.vipUntil[p.kind] = Math.max(System.currentTimeMillis(), u.vipUntil[p.kind]) + p.days * DAY;
        } else {
            Collections.addAll(o.payType == 2 ? u.boughtEps : u.boughtClips, o.productIds.split(","));
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    // ---- routes

    private void routes() {
        String h = "app/homeData/", u = "app/user/", d = "app/drama/", p = "app/play/", ad = "app/albumDetail/";
        // home and lists
        route("GET", h + "getSadaConfig", r -> m("isComment", seed.config.isComment));
        route("GET", u + "getUserIpCity", r -> seed.config.ipCityEnabled);
        route("GET", h + "pageConfigList", r -> {
            List<Object> list = new ArrayList<>();
            for (Tpl t : seed.pages.getOrDefault(r.need("id"), Collections.<Tpl>emptyList())) {
                list.add(t.video ? m("id", t.id, "templateName", t.name, "videoDataList", map(pick(
                        new ArrayList<>(dramas.values()), t), x -> drama(x, null)))
                        : m("id", t.id, "templateName", t.name, "dataList", map(pick(new ArrayList<>(albums.values()), t),
                        x -> album(x, null))));
            }
            return list;
        });
        route("GET", h + "albumWaterfall", r -> page(map(new ArrayList<>(albums.values()), x -> album(x, null)), r));
        route("GET", h + "tagList", r -> map(seed.tags, t -> m("id", t.id, "tagName", t.name, "tagCover", img("tag" + t.id))));
        route("GET", h + "albumByTagPage", r -> {
            String tag = r.need("tagId");
            int end = r.num("endStatus", 0);
            List<Album> list = filter(byPlays(albums.values()), a -> a.tags.contains(tag) && (end == 0 || a.endStatus == end));
            return page(map(list, x -> album(x, null)), r);
        });
        route("GET", h + "getBestHotAlbums", r -> map(byPlays(albums.values()).subList(0, Math.min(3, albums.size())),
                a -> m("id", a.id, "name", a.name, "poster", img("album" + a.id))));
        route("GET", h + "getBestHotDramas", r -> map(dramasByPlays().subList(0, Math.min(3, dramas.size())),
                x -> m("id", x.id, "name", x.name, "poster", img("drama" + x.id))));
        route("GET", u + "getUserPlayTime", r -> {
            List<User> list = filter(new ArrayList<>(users.values()), x -> x.playSeconds > 0);
            list.sort(Comparator.comparingLong((User x) -> x.playSeconds).reversed());
            List<Object> rank = new ArrayList<>();
            for (User x : list) {
                rank.add(m("rank", rank.size() + 1, "userId", x.id, "nickName", x.nickName, "avatar", avatar(x),
                        "playTime", x.playSeconds));
            }
            return m("list", rank);
        });
        route("GET", h + "everyDayShare", r -> {
            List<Share> list = new ArrayList<>(shares.values());
            list.sort(Comparator.comparing((Share s) -> s.time).reversed());
            return map(list, s -> share(s, r.user));
        });
        route("PUT", u + "everyDayShare/like", r -> {
            Share s = find(shares, r.need("id"));
            s.likes += toggle(me(r).likedShares, s.id, r.num("like", 1) == 1);
            return true;
        });
        // sound books
        route("GET", ad + "getById", r -> {
            Album a = find(albums, r.need("albumId"));
            return m("id", a.id, "albumName", a.name, "description", a.desc, "tagNames", tagNames(a),
                    "posterUrl", img("album" + a.id), "vip", vip(a), "playCount", plays(a),
                    "ranking", byPlays(albums.values()).indexOf(a) + 1, "updateRule", a.updateRule,
                    "isCollect", r.user != null && r.user.collected.contains(a.id), "bannerPosters", banners(a));
        });
        route("GET", ad + "getAlbumSubSet", r -> {
            List<Ep> list = new ArrayList<>(find(albums, r.need("albumId")).eps);
            if (r.num("sortRule", 1) == 2) Collections.reverse(list);
            return page(map(list, e -> m("albumSubSetId", e.id, "albumSubsetName", "第" + e.num + "集",
                    "duration", e.album.duration, "playCount", e.plays, "isFree", e.free,
                    "isBuy", r.user != null && r.user.boughtEps.contains(e.id), "sortNum", e.num)), r);
        });
        route("GET", ad + "getAlbumPlayInfo", r -> {
            Album a = find(albums, r.need("albumId"));
            Hist hi = r.user == null ? null : r.user.albumHist.get(a.id);
            return m("albumSubsetIds", map(a.eps, e -> e.id), "albumSubsetId", hi == null ? null : hi.subId,
                    "playTime", hi == null ? 0 : hi.playTime * 1000L);
        });
        route("GET", p + "getSubSetByPlay", r -> {
            Album a = find(albums, r.need("albumId"));
            Ep e = episode(a, r.need("albumSubsetId"));
            User me = r.user;
            if (!e.free && (me == null || !me.vip(1) && !me.boughtEps.contains(e.id))) {
                throw new ApiError(510, "该集需要开通会员或购买后收听");
            }
            return m("id", e.id, "albumName", a.name, "description", a.desc, "albumSubsetName", "第" + e.num + "集",
                    "albumSubsetAudioUrl", base + "static/audio/" + e.id + ".wav?ms=" + a.duration,
                    "albumSubsetContent", "《" + a.name + "》第" + e.num + "集。" + a.desc, "duration", a.duration,
                    "posters", img("album" + a.id), "isCollect", me != null && me.collected.contains(a.id),
                    "updateRule", a.updateRule, "isLike", me != null && me.likedEps.contains(e.id),
                    "likeCount", e.likes, "playCount", e.plays, "sortNum", e.num, "bannerPosters", banners(a),
                    "vip", vip(a), "shareUrl", base + "share?albumId=" + a.id + "&albumSubsetId=" + e.id);
        });
        route("GET", p + "getPriceSubSet", r -> {
            Ep e = find(eps, r.need("albumSubsetId"));
            return m("subsetPrice", e.album.price, "description", "单集购买：" + epName(e));
        });
        route("POST", p + "addPlaySubSet", r -> ++episode(find(albums, r.need("albumId")), r.need("albumSubsetId")).plays);
        route("POST", p + "addLikeSubSet", r -> {
            Ep e = episode(find(albums, r.need("albumId")), r.need("albumSubsetId"));
            e.likes += toggle(me(r).likedEps, e.id, r.num("like", 1) == 1);
            return e.likes;
        });
        route("POST", p + "addSubSetCollect", r -> me(r).collected.add(find(albums, r.need("albumId")).id) || true);
        route("POST", p + "cancelSubSetCollect", r -> me(r).collected.remove(find(albums, r.need("albumId")).id) || true);
        route("POST", u + "addAlbumHistory", r -> {
            Album a = find(albums, r.need("albumId"));
            String sub = r.q.get("albumSubSetId");
            Ep e = sub == null || sub.isEmpty() ? a.eps.get(0) : episode(a, sub);
            history(me(r).albumHist, a.id, e.id, r.num("playTime", 0), true, r.user);
            return true;
        });
        route("GET", u + "getUserAlbumHistory", r -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Hist> x : recent(me(r).albumHist)) list.add(album(albums.get(x.getKey()), x.getValue()));
            return page(list, r);
        });
        route("GET", u + "getUserCollectList", r -> page(map(filter(new ArrayList<>(albums.values()),
                a -> me(r).collected.contains(a.id)), a -> album(a, null)), r));
        route("GET", u + "getUserAlbumBuyed", r -> page(map(filter(new ArrayList<>(albums.values()),
                a -> a.eps.stream().anyMatch(e -> me(r).boughtEps.contains(e.id))), a -> album(a, null)), r));
        route("GET", p + "getSubsetCommentList", r -> {
            String id = find(albums, r.need("albumId")).id;
            List<Comment> list = filter(comments, c -> c.albumId.equals(id));
            Collections.reverse(list);
            return page(map(list, this::comment), r);
        });
        route("POST", p + "addCommentSubSet", r -> {
            User me = me(r);
            if (!seed.config.isComment) throw new ApiError(403, "评论功能已关闭");
            Map<String, String> f = r.form();
            String content = f.get("content");
            if (content == null || content.trim().isEmpty()) throw new ApiError(400, "评论内容不能为空");
            Comment c = new Comment();
            c.albumId = find(albums, f.get("albumId")).id;
            c.userId = me.id;
            c.content = content.trim();
            c.time = time(System.currentTimeMillis());
            comments.add(c);
            return comment(c);
        });
        route("POST", p + "addAdviceCommentSubSet", r -> {
            Map<String, String> f = r.form();
            if (r.user != null) f.put("userId", r.user.id);
            feedback.add(f);
            return true;
        });
        // short videos
        route("GET", d + "getDramaRecommendPage", r -> {
            List<Drama> list = new ArrayList<>(dramas.values());
            Collections.shuffle(list, new Random(r.num("randFactor", 0)));
            return page(map(list, x -> clip(x.clips.get(0), r.user)), r);
        });
        route("GET", d + "getDramaSubsetPage", r -> page(map(find(dramas, r.need("dramaId")).clips, c -> clip(c, r.user)), r));
        route("GET", d + "getDramaPage", r -> page(map(new ArrayList<>(dramas.values()), x -> drama(x, null)), r));
        route("GET", d + "getDramaIds", r -> {
            String type = r.q.getOrDefault("type", "");
            return map(filter(new ArrayList<>(dramas.values()), x -> type.isEmpty()
                    || type.equals(x.width > x.height ? "2" : "1")), x -> x.id);
        });
        route("GET", "app/dramaPlay/getDramaPrice", r -> {
            Drama x = find(dramas, r.need("dramaId"));
            return m("originalPrice", x.price, "dramaPoster", img("drama" + x.id));
        });
        route("POST", "app/dramaPlay/addLikeSubSet", r -> {
            Clip c = find(clips, r.need("dramaSubsetId"));
            c.likes += toggle(me(r).likedClips, c.id, r.num("like", 1) == 1);
            return c.likes;
        });
        route("POST", u + "addDramaHistory", r -> {
            Drama x = find(dramas, r.need("dramaId"));
            Clip c = find(clips, r.need("dramaIdSubset"));
            if (c.drama != x) throw new ApiError(404, "剧集不存在");
            if (history(me(r).dramaHist, x.id, c.id, r.num("playTime", 0), false, r.user)) x.plays++;
            return true;
        });
        route("GET", u + "getUserDramaHistory", r -> {
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, Hist> x : recent(me(r).dramaHist)) list.add(drama(dramas.get(x.getKey()), x.getValue()));
            return page(list, r);
        });
        route("GET", u + "getUserDramaBuyed", r -> page(map(filter(new ArrayList<>(dramas.values()),
                x -> x.clips.stream().anyMatch(c -> me(r).boughtClips.contains(c.id))), x -> drama(x, null)), r));
        // account
        route("POST", "sys/sms", r -> {
            Map<String, String> f = r.form();
            String phone = f.containsKey("phone") ? f.get("phone") : r.q.get("phone");
            if (phone == null || !phone.matches("1\\d{10}")) throw new ApiError(400, "手机号格式错误");
            String code = String.format("%06d", random.nextInt(1_000_000));
            codes.put(phone, code);
            codeExpiry.put(phone, System.currentTimeMillis() + 300_000);
            lastCodes.put(phone, code);
            System.out.println("[SadaServer] verify code for " + phone + ": " + code);
            return true;
        });
        route("POST", "sys/phoneLogin", r -> {
            Map<String, String> f = r.form();
            String phone = f.get("phone");
            checkCode(phone, f.get("code"));
            User x = first(users.values(), y -> phone.equals(y.phone));
            boolean created = x == null;
            if (created) {
                x = newUser();
                x.phone = phone;
                x.nickName = "用户" + phone.substring(phone.length() - 4);
                device(x, r);
            }
            return login(x, created);
        });
        route("POST", "sys/wxLogin", r -> {
            // The openId is built from the wxCode itself, so a repeated code logs into the same
            // account; with WeChat's own login the backend exchanges a one-time code with WeChat
            // for the user's openid.
            String openId = "o_" + r.need("wxCode");
            User x = first(users.values(), y -> openId.equals(y.openId));
            boolean created = x == null;
            if (created) {
                x = newUser();
                x.openId = openId;
                x.wxNickName = "微信用户";
                x.nickName = "微信用户" + x.id;
                device(x, r);
            }
            return login(x, created);
        });
        route("PUT", u + "wxBindPhone", r -> {
            User me = me(r);
            String phone = r.need("newPhone");
            checkCode(phone, r.q.get("code"));
            taken(y -> phone.equals(y.phone) && y != me, "该手机号已绑定其他账号");
            me.phone = phone;
            return true;
        });
        route("PUT", u + "phoneBindWx", r -> {
            User me = me(r);
            String openId = "o_" + r.need("wxCode");
            taken(y -> openId.equals(y.openId) && y != me, "该微信已绑定其他账号");
            me.openId = openId;
            me.wxNickName = "微信用户";
            return true;
        });
        route("PUT", u + "changePhone", r -> {
            User me = me(r);
            String phone = r.need("newPhone");
            if (me.phone == null) throw new ApiError(500, "当前账号未绑定手机号");
            checkCode(me.phone, r.q.get("oldPhoneCode"));
            checkCode(phone, r.q.get("newPhoneCode"));
            taken(y -> phone.equals(y.phone) && y != me, "该手机号已绑定其他账号");
            me.phone = phone;
            return true;
        });
        route("POST", u + "userLogOff", r -> {
            User me = me(r);
            if (me.phone == null) throw new ApiError(500, "当前账号未绑定手机号");
            checkCode(me.phone, r.q.get("code"));
            users.remove(me.id);
            tokens.values().removeIf(me.id::equals);
            return true;
        });
        route("GET", u + "getUserInfo", r -> {
            User x = me(r);
            return m("id", x.id, "nickName", x.nickName, "avatar", avatar(x), "openId", x.openId, "wxNickName", x.wxNickName,
                    "phone", x.phone, "gender", x.gender, "age", x.age, "city", x.city, "isMember", x.vip(1),
                    "memberExpireTime", x.vipUntil[1] == 0 ? null : time(x.vipUntil[1]), "isMemberDrama", x.vip(2),
                    "memberDramaExpireTime", x.vipUntil[2] == 0 ? null : time(x.vipUntil[2]));
        });
        route("GET", u + "editUserInfo", r -> {
            User x = me(r);
            String avatar = r.q.get("avatar"), name = r.q.get("nickName");
            if (name != null && name.trim().length() > 30) throw new ApiError(400, "昵称过长");
            if (avatar != null && !avatar.isEmpty()) x.avatar = avatar;
            if (name != null && !name.trim().isEmpty()) x.nickName = name.trim();
            return true;
        });
        route("POST", "sys/deviceAge", r -> {
            devices.put(r.device, new String[]{r.need("deviceAge"), r.need("gender")});
            if (r.user != null) device(r.user, r);
            return true;
        });
        route("POST", "sys/common/upload", r -> {
            String name = UUID.randomUUID().toString().replace("-", "") + ".png";
            uploads.put(name, multipartFile(r.body));
            return base + "upload/" + name;
        });
        route("GET", u + "getUserMessageList", r -> {
            List<Msg> list = new ArrayList<>(seed.messages);
            list.sort(Comparator.comparing((Msg x) -> x.time).reversed());
            return page(map(list, x -> m("id", x.id, "createTime", x.time, "messageTitle", x.title,
                    "messageContent", x.content)), r);
        });
        route("GET", u + "checkAppVersion", r -> {
            Version v = seed.version;
            boolean newer = v.appVersion.compareTo(r.need("appVersion")) > 0;
            return m("appVersion", v.appVersion, "versionDescription", v.versionDescription,
                    "versionUrl", newer ? base + "static/sada-" + v.appVersion + ".apk" : "", "isForceUpdate", newer && v.isForceUpdate);
        });
        // pay
        route("GET", "app/pay/getVipPackList", r -> map(filter(seed.packages, x -> String.valueOf(x.kind).equals(r.need("vipPackType"))),
                x -> m("id", x.id, "name", x.name, "description", x.description, "amount", x.amount, "days", x.days,
                        "isSale", x.isSale, "isEveryday", x.isEveryday)));
        route("PUT", "app/pay/createOrder", this::createOrder);
        route("GET", u + "getPayRecordByUser", r -> {
            User me = me(r);
            List<Order> list = filter(new ArrayList<>(orders.values()), o -> o.paid && o.userId.equals(me.id));
            Collections.reverse(list);
            return page(map(list, o -> m("amount", o.amount, "resourceName", o.resourceName, "updateTime", o.payTime)), r);
        });
    }

    private Object createOrder(Req r) {
        User me = me(r);
        int type = r.num("payType", 0);
        String ids = r.need("id");
        Order o = new Order();
        BigDecimal amount;
        if (type == 1 || type == 4) {
            Pkg p = pkg(ids);
            if (p.kind != (type == 1 ? 1 : 2)) throw new ApiError(400, "套餐类型不符");
            amount = new BigDecimal(p.amount);
            o.resourceName = p.name;
        } else if (type == 2) {
            Ep e = find(eps, ids);
            if (e.free || me.boughtEps.contains(e.id)) throw new ApiError(400, "该集无需购买");
            amount = new BigDecimal(e.album.price);
            o.resourceName = epName(e);
        } else if (type == 3) {
            String[] list = ids.split(",");
            for (String id : list) {
                Clip c = find(clips, id);
                if (c.free || me.boughtClips.contains(c.id)) throw new ApiError(400, "该集无需购买");
            }
            Drama x = clips.get(list[0]).drama;
            amount = new BigDecimal(x.price).multiply(new BigDecimal(list.length));
            o.resourceName = "《" + x.name + "》" + list.length + "集";
        } else {
            throw new ApiError(400, "支付类型错误");
        }
        o.orderId = "SD" + System.currentTimeMillis() + orders.size();
        o.userId = me.id;
        o.payType = type;
        o.productIds = ids;
        o.amount = amount.setScale(2).toPlainString();
        o.total = amount.movePointRight(2).intValue();
        o.createTime = time(System.currentTimeMillis());
        orders.put(o.orderId, o);
        // The prepay id is a random string; with WeChat Pay it comes back from the merchant's
        // unified order request to WeChat, which this server does not make.
        String prepay = "wx" + UUID.randomUUID().toString().replace("-", ""),
                nonce = UUID.randomUUID().toString().replace("-", ""),
                ts = String.valueOf(System.currentTimeMillis() / 1000);
        String sign = md5("appid=" + seed.config.wxAppId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                + seed.config.mchId + "&prepayid=" + prepay + "&timestamp=" + ts + "&key=" + seed.config.payKey);
        return m("orderId", o.orderId, "total", o.total, "appid", seed.config.wxAppId, "partnerId", seed.config.mchId,
                "prepayId", prepay, "nonceStr", nonce, "timestamp", ts, "packageVal", "Sign=WXPay", "package", "Sign=WXPay",
                "sign", sign);
    }

    // ---- views of the state

    private Map<String, Object> album(Album a, Hist hi) {
        Map<String, Object> v = m("id", a.id, "albumId", a.id, "albumName", a.name, "endStatus", a.endStatus,
                "description", a.desc, "tagNames", tagNames(a), "posterUrl", img("album" + a.id),
                "squarePosterUrl", img("album" + a.id + "sq"), "vip", vip(a), "playCount", plays(a),
                "updateCount", a.eps.size(), "color", a.color);
        if (hi != null) {
            v.put("currentNum", eps.get(hi.subId).num);
            v.put("percentage", Math.min(100, hi.playTime * 100_000L / a.duration) + "%");
        }
        return v;
    }

    private Map<String, Object> drama(Drama x, Hist hi) {
        Map<String, Object> v = m("dramaId", x.id, "dramaName", x.name, "description", x.desc, "posterUrl", img("drama" + x.id),
                "endStatus", x.endStatus, "updateCount", x.clips.size(), "videoWidth", x.width, "videoHeight", x.height);
        if (hi != null) {
            v.put("dramaSubsetId", hi.subId);
            v.put("currentNum", clips.get(hi.subId).num);
            v.put("playTime", hi.playTime);
            v.put("percentage", Math.min(100, hi.playTime * 100_000L / x.duration) + "%");
        }
        return v;
    }

    private Map<String, Object> clip(Clip c, User u) {
        Drama x = c.drama;
        boolean open = c.free || u != null && (u.vip(2) || u.boughtClips.contains(c.id));
        return m("dramaId", x.id, "dramaSubsetId", c.id,
                "videoUrl", open ? base + "static/video/" + c.id + ".mp4?ms=" + x.duration : null,
                "dramaSubsetName", "第" + c.num + "集", "description", x.desc, "subsetPosterUrl", img("drama" + x.id),
                "width", x.width, "height", x.height, "duration", x.duration, "isLike", u != null && u.likedClips.contains(c.id),
                "likeCount", c.likes, "isFree", c.free, "shareUrl", base + "share?dramaId=" + x.id + "&dramaSubsetId=" + c.id,
                "subsetIndex", c.num, "totalCount", x.clips.size());
    }

    private Map<String, Object> share(Share s, User u) {
        return m("id", s.id, "content", s.content, "time", s.time, "posterUrl", img("share" + s.id), "duration", s.duration,
                "isLike", u != null && u.likedShares.contains(s.id),
                "audioUrl", base + "static/audio/share" + s.id + ".wav?ms=" + s.duration, "resourceName", s.resourceName,
                "likeCount", s.likes, "shareUrl", base + "share?dailyShareId=" + s.id);
    }

    private Map<String, Object> comment(Comment c) {
        User x = users.get(c.userId);
        return m("avatar", x == null ? img("avatar0") : avatar(x), "content", c.content, "createTime", c.time,
                "nickName", x == null ? "已注销用户" : x.nickName, "ipAddr", x == null ? seed.config.city : x.city);
    }

    private Map<String, Object> login(User x, boolean created) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, x.id);
        return m("token", token, "sadaUserId", x.id, "isFirstLogin", created);
    }

    // ---- helpers

    private <T> List<T> pick(List<T> all, Tpl t) {
        List<T> list = new ArrayList<>(all);
        if ("play".equals(t.sort)) {
            list.sort(Comparator.comparingInt(x -> -(x instanceof Album ? plays((Album) x) : ((Drama) x).plays)));
        } else if ("new".equals(t.sort)) {
            Collections.reverse(list);
        }
        list = filter(list, x -> !(x instanceof Album) || (t.tag == null || ((Album) x).tags.contains(t.tag))
                && (t.end == null || ((Album) x).endStatus == t.end));
        return t.limit > 0 && list.size() > t.limit ? list.subList(0, t.limit) : list;
    }

    private List<Album> byPlays(java.util.Collection<Album> all) {
        List<Album> list = new ArrayList<>(all);
        list.sort(Comparator.comparingInt(a -> -plays(a)));
        return list;
    }

    private List<Drama> dramasByPlays() {
        List<Drama> list = new ArrayList<>(dramas.values());
        list.sort(Comparator.comparingInt(x -> -x.plays));
        return list;
    }

    private static int plays(Album a) {
        int n = 0;
        for (Ep e : a.eps) n += e.plays;
        return n;
    }

    private static boolean vip(Album a) {
        return a.free < a.eps.size();
    }

    private String tagNames(Album a) {
        return a.tags.stream().map(id -> first(seed.tags, t -> t.id.equals(id)).name).collect(Collectors.joining(","));
    }

    private List<String> banners(Album a) {
        List<String> list = new ArrayList<>();
        list.add(img("album" + a.id));
        list.add(img("album" + a.id + "sq"));
        return list;
    }

    private static String epName(Ep e) {
        return "《" + e.album.name + "》第" + e.num + "集";
    }

    private String avatar(User x) {
        return x.avatar != null ? x.avatar : img("avatar" + x.id);
    }

    private String img(String name) {
        return base + "static/img/" + name + ".png";
    }

    private Ep episode(Album a, String id) {
        Ep e = find(eps, id);
        if (e.album != a) throw new ApiError(404, "剧集不存在");
        return e;
    }

    private Pkg pkg(String id) {
        Pkg p = first(seed.packages, x -> String.valueOf(x.id).equals(id));
        if (p == null) throw new ApiError(404, "套餐不存在");
        return p;
    }

    private static <T> T find(Map<String, T> map, String id) {
        T t = id == null ? null : map.get(id);
        if (t == null) throw new ApiError(404, "资源不存在");
        return t;
    }

    private static User me(Req r) {
        if (r.user == null) throw new ApiError(401, "请先登录");
        return r.user;
    }

    /** Adds or removes id; returns the change of the like count. */
    private static int toggle(java.util.Set<String> set, String id, boolean on) {
        return on ? (set.add(id) ? 1 : 0) : (set.remove(id) ? -1 : 0);
    }

    /** Records a play position (seconds); returns whether a new sub-episode was started. */
    private static boolean history(Map<String, Hist> hist, String id, String subId, int playTime, boolean count, User u) {
        Hist hi = hist.remove(id);
        boolean started = hi == null || !hi.subId.equals(subId);
        if (count) u.playSeconds += Math.max(0, playTime - (started ? 0 : hi.playTime));
        if (hi == null) hi = new Hist();
        hi.subId = subId;
        hi.playTime = playTime;
        hist.put(id, hi);
        return started;
    }

    private static List<Map.Entry<String, Hist>> recent(Map<String, Hist> hist) {
        List<Map.Entry<String, Hist>> list = new ArrayList<>(hist.entrySet());
        Collections.reverse(list);
        return list;
    }

    private void checkCode(String phone, String code) {
        String c = phone == null ? null : codes.get(phone);
        if (c == null || codeExpiry.get(phone) < System.currentTimeMillis() || !c.equals(code)) {
            throw new ApiError(500, "验证码错误或已过期");
        }
        codes.remove(phone);
    }

    private void taken(Predicate<User> f, String message) {
        if (first(users.values(), f) != null) throw new ApiError(500, message);
    }

    private void device(User x, Req r) {
        String[] d = devices.get(r.device);
        if (d == null) return;
        x.age = d[0];
        x.gender = Integer.valueOf(d[1]);
    }

    private User newUser() {
        User x = new User();
        x.id = String.valueOf(++nextUser);
        x.city = seed.config.city;
        users.put(x.id, x);
        return x;
    }

    private static Map<String, Object> page(List<?> all, Req r) {
        int size = r.num("pageSize", 10), no = Math.max(1, r.num("pageNo", 1));
        List<?> rec = size < 0 ? all : all.subList(Math.min(all.size(), (no - 1) * size), Math.min(all.size(), no * size));
        return m("records", new ArrayList<>(rec), "total", all.size());
    }

    private static <T, R> List<R> map(List<T> list, java.util.function.Function<T, R> f) {
        return list.stream().map(f).collect(Collectors.toList());
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> f) {
        return list.stream().filter(f).collect(Collectors.toList());
    }

    private static <T> T first(Iterable<T> list, Predicate<T> f) {
        for (T t : list) if (f.test(t)) return t;
        return null;
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                b.append(String.format("%02X", x));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null) return;
        for (String kv : query.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            try {
                into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The bytes of the first part of a multipart body; the boundary is the body's first line. */
    private static byte[] multipartFile(byte[] body) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int nl = s.indexOf("\r\n");
        int start = s.indexOf("\r\n\r\n", Math.max(nl, 0));
        if (nl < 0 || start < 0) throw new ApiError(400, "缺少上传文件");
        int end = s.indexOf("\r\n" + s.substring(0, nl), start);
        if (end < 0) throw new ApiError(400, "缺少上传文件");
        return s.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private void route(String method, String path, Route r) {
        routes.put(method + " /sada-app/" + path, r);
    }

    // ---- HTTP

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private void api(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        parse(ex.getRequestURI().getRawQuery(), r.q);
        r.device = String.valueOf(ex.getRequestHeaders().getFirst("deviceId"));
        r.body = read(ex.getRequestBody());
        Object out;
        Route route;
        synchronized (this) {
            r.user = users.get(tokens.get(ex.getRequestHeaders().getFirst("X-Access-Token")));
            route = routes.get(r.method + " " + r.path);
            try {
                if (route == null) throw new ApiError(404, "接口不存在: " + r.method + " " + r.path);
                out = m("code", 200, "message", "操作成功", "result", route.call(r));
            } catch (ApiError e) {
                out = m("code", e.code, "message", e.getMessage());
            } catch (RuntimeException e) {
                out = m("code", 500, "message", String.valueOf(e));
            }
        }
        send(ex, route != null ? 200 : 404, "application/json;charset=utf-8", gson.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    /** Images, audio, video, uploads, share pages and the agreement pages. */
    private void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), q);
        int ms = q.containsKey("ms") ? Math.min(600_000, Integer.parseInt(q.get("ms"))) : 1000;
        byte[] b;
        synchronized (this) {
            b = path.startsWith("/upload/") ? uploads.get(path.substring(8)) : null;
        }
        if (b != null) {
            send(ex, 200, "image/png", b);
        } else if (path.startsWith("/static/img/")) {
            send(ex, 200, "image/png", png(path.hashCode()));
        } else if (path.startsWith("/static/audio/")) {
            send(ex, 200, "audio/wav", wav(ms));
        } else if (path.startsWith("/static/video/")) {
            send(ex, 200, "video/mp4", mp4(ms));
        } else if (path.startsWith("/static/") && path.endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", path.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/agreement") && seed.agreements.containsKey(q.get("id"))) {
            String[] a = seed.agreements.get(q.get("id"));
            html(ex, a[0], a[1]);
        } else if (path.equals("/share")) {
            String title;
            synchronized (this) {
                Album a = albums.get(q.get("albumId"));
                Drama x = dramas.get(q.get("dramaId"));
                Share s = shares.get(q.get("dailyShareId"));
                title = a != null ? a.name : x != null ? x.name : s != null ? s.resourceName : null;
            }
            if (title == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else html(ex, title, "在 Sada 中收听《" + title + "》。");
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void html(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html;charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** A 64x64 PNG of one colour taken from the seed. */
    private static byte[] png(int seedValue) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seedValue);
        int rgb = Color.HSBtoRGB(r.nextFloat(), 0.5f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A WAV of silence, 8 kHz 8-bit mono, ms long. */
    private static byte[] wav(int ms) {
        int n = 8 * ms;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        return b.array();
    }

    /** A minimal MP4: an ftyp box and a moov box holding only the movie header (ms long, no tracks). */
    private static byte[] mp4(int ms) {
        ByteBuffer b = ByteBuffer.allocate(136);
        b.putInt(20).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isom".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII))
                .putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms).putInt(0x10000).putShort((short) 0x100);
        b.position(b.position() + 10);
        for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
        b.position(b.position() + 24);
        b.putInt(1);
        return b.array();
    }
}
