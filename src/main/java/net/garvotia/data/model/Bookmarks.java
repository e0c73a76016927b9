/*
 * Mutable container of bookmark rows in four public lists: stops, equipment, places and groups.
 * Nested classes hold each row's raw fields. Places reuse the equipment row type. Stop and
 * equipment rows carry a boxed groupId that may be null, unlike GroupBookmark's primitive id.
 */
package net.garvotia.data.model;

import java.util.ArrayList;
import java.util.List;

public class Bookmarks {

    /**
     * All four lists start empty rather than null, so callers can add to them at once; being
     * public, though, they can be replaced.
     */
    public List<StopBookmark> stops = new ArrayList<>();
    public List<EquipmentBookmark> equipments = new ArrayList<>();
    /**
     * Same row type as equipments, so a place has the same fields: type id, name, address and
     * coordinates.
     */
    public List<EquipmentBookmark> places = new ArrayList<>();
    public List<GroupBookmark> groups = new ArrayList<>();

    @Override
    public String toString() {
        return "Bookmarks{" +
                "getStops=" + stops +
                ", getEquipment=" + equipments +
                ", places=" + places +
                ", groups=" + groups +
                '}';
    }

    public static class StopBookmark {
        public long id;
        public String name;
        public String routeCode;
        public String directionCode;
        public String stopCode;
        /**
         * Boxed Long so a row can hold no group as null, which a primitive long could not express.
         */
        public Long groupId;

        @Override
        public String toString() {
            return "StopBookmarkRaw{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", routeCode='" + routeCode + '\'' +
                    ", directionCode='" + directionCode + '\'' +
                    ", stopCode='" + stopCode + '\'' +
                    ", groupId=" + groupId +
                    '}';
        }
    }

    public static class EquipmentBookmark {
        public long equipmentId;
        public long typeId;
        public String equipmentName;
        public String address;
        /**
         * Coordinates are boxed Doubles and may be null, so callers must check before unboxing or
         * a NullPointerException follows.
         */
        public Double latitude;
        public Double longitude;
        public Long groupId;

        @Override
        public String toString() {
            return "EquipmentBookmark{" +
                    "equipmentId=" + equipmentId +
                    ", typeId=" + typeId +
                    ", equipmentName='" + equipmentName + '\'' +
                    ", address='" + address + '\'' +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    ", groupId=" + groupId +
                    '}';
        }
    }

    /**
     * Order and visibility are plain ints with no range enforced here.
     */
    public static class GroupBookmark {
        public long id;
        public String name;
        public int order;
        public int visibility;

        @Override
        public String toString() {
            return "GroupBookmark{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", order=" + order +
                    ", visibility=" + visibility +
                    '}';
        }
    }
}
