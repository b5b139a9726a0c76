/*
 * Stand-in for the app's backend: the data of the replacement server (see SadaServer). The seed classes are filled by
 * Gson from seed.json; the transient fields and the classes below them hold the state the server builds at run time.
 */
package sadaserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Model {
    private Model() {
    }

    static final class Seed {
        Config config;
        List<Tag> tags;
        List<Album> albums;
        List<Drama> dramas;
        Map<String, List<Tpl>> pages;
        List<Pkg> packages;
        List<Share> shares;
        List<Msg> messages;
        List<Listener> users;
        List<Cmt> comments;
        Version version;
        Map<String, String[]> agreements;
    }

    static final class Config {
        boolean isComment, ipCityEnabled;
        String wxAppId, mchId, payKey, city;
    }

    static final class Tag {
        String id, name;
    }

    /** A sound book; its first {@code free} of {@code episodes} sub-episodes are free, the rest cost {@code price}. */
    static final class Album {
        String id, name, desc, color, updateRule, price;
        int endStatus, episodes, free, duration, plays, likes;
        List<String> tags;
        transient List<Ep> eps = new ArrayList<>();
    }

    static final class Ep {
        String id;
        Album album;
        int num, plays, likes;
        boolean free;
    }

    /** A short-video drama; width > height marks a landscape one. */
    static final class Drama {
        String id, name, desc, price;
        int endStatus, episodes, free, duration, width, height, plays, likes;
        transient List<Clip> clips = new ArrayList<>();
    }

    static final class Clip {
        String id;
        Drama drama;
        int num, likes;
        boolean free;
    }

    /** A template row: id is the template type of utils/Mapper.kt; the rows it lists are chosen by tag / end / sort. */
    static final class Tpl {
        String id, name, sort, tag;
        Integer end;
        int limit;
        boolean video;
    }

    /** A VIP package; kind 1 is the sound-book VIP, kind 2 the short-video VIP. */
    static final class Pkg {
        int id, kind, days;
        String name, description, amount;
        boolean isSale, isEveryday;
    }

    static final class Share {
        String id, content, time, resourceName;
        int likes, duration;
    }

    static final class Msg {
        String id, title, content, time;
    }

    static final class Listener {
        String nickName, city;
        long playSeconds;
    }

    static final class Cmt {
        String albumId, content, time;
        int user;
    }

    static final class Version {
        String appVersion, versionDescription;
        boolean isForceUpdate;
    }

    static final class Hist {
        String subId;
        int playTime;
    }

    static final class User {
        String id, phone, openId, wxNickName, nickName, avatar, age, city;
        Integer gender;
        long playSeconds;
        final long[] vipUntil = new long[3];
        final Set<String> likedEps = new HashSet<>(), likedClips = new HashSet<>(), likedShares = new HashSet<>();
        final Set<String> collected = new HashSet<>(), boughtEps = new HashSet<>(), boughtClips = new HashSet<>();
        final Map<String, Hist> albumHist = new LinkedHashMap<>(), dramaHist = new LinkedHashMap<>();

        boolean vip(int kind) {
            return vipUntil[kind] > System.currentTimeMillis();
        }
    }

    static final class Comment {
        String albumId, userId, content, time;
    }
}
