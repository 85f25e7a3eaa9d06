/*
 * Lists the entity kinds, each tagged with an int id that does not follow declaration order
 * (Channel 0, Tab 1, User 2, Story 3), and maps lowercase type names to constants.
 */
package com.quanovo.btchub.common.models;

public enum Entity {
    Tab(1),
    Channel(0),
    Story(3),
    File(4),
    Comment(5),
    Event(6),
    Geolocation(7),
    Post(8),
    User(2),
    Group(9),
    Company(10),
    Feed(11),
    ServerURL(12),
    Link(13),
    Tag(14),
    Collection(15),
    UserPraise(16),
    FeaturedImg(17);

    private final int id;

    Entity(int id) {
        this.id = id;
    }

    /**
     * Matches exact, case-sensitive strings, and both "project" and "tab" give Tab. ServerURL has
     * no type name here. Any other string, null included, throws IllegalArgumentException that
     * names it, for example "Unknown Entity null".
     */
    public static Entity fromTypeName(String s) {
        if ("project".equals(s) || "tab".equals(s)) {
            return Tab;
        }
        else if ("link".equals(s)) {
            return Link;
        }
        else if ("channel".equals(s)) {
            return Channel;
        }
        else if ("story".equals(s)) {
            return Story;
        }
        else if ("file".equals(s)) {
            return File;
        }
        else if ("comment".equals(s)) {
            return Comment;
        }
        else if ("event".equals(s)) {
            return Event;
        }
        else if ("geolocation".equals(s)) {
            return Geolocation;
        }
        else if ("post".equals(s)) {
            return Post;
        }
        else if ("user".equals(s)) {
            return User;
        }
        else if ("group".equals(s)) {
            return Group;
        }
        else if ("company".equals(s)) {
            return Company;
        }
        else if ("feed".equals(s)) {
            return Feed;
        }
        else if ("tag".equals(s)) {
            return Tag;
        }
        else if ("collection".equals(s)) {
            return Collection;
        }
        else if ("user-praise".equals(s)) {
            return UserPraise;
        }
        else if ("featured-img".equals(s)) {
            return FeaturedImg;
        }

        throw new IllegalArgumentException("Unknown Entity " + s);
    }
}
