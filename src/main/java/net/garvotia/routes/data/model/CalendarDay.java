/*
 * Immutable record of a day, a service code and a service colour int. It is built only through the
 * nested Builder, since the constructor is private. Builder setters chain, and fields never set
 * reach the record as null or 0.
 */
package net.garvotia.routes.data.model;

import java.util.Date;

public class CalendarDay {

    /**
     * The Date reference passes through the builder and constructor uncopied, so changes to the
     * Date given to setDay show through getDay.
     */
    private final Date day;
    private final String serviceCode;
    private final int serviceColor;

    private CalendarDay(final Date day, final String serviceCode, final int serviceColor) {
        super();
        this.day = day;
        this.serviceCode = serviceCode;
        this.serviceColor = serviceColor;
    }

    public Date getDay() {
        return day;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public int getServiceColor() {
        return serviceColor;
    }

    @Override
    public String toString() {
        return "CalendarDay{" +
                "day=" + day +
                ", serviceCode='" + serviceCode + '\'' +
                ", serviceColor='" + serviceColor + '\'' +
                '}';
    }

    public static class Builder {
        private Date day;
        private String serviceCode;
        private int serviceColor;

        public Builder setDay(final Date day) {
            this.day = day;
            return this;
        }

        public Builder setServiceCode(final String serviceCode) {
            this.serviceCode = serviceCode;
            return this;
        }

        public Builder setServiceColor(final int serviceColor) {
            this.serviceColor = serviceColor;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * produce several days by changing fields between calls.
         */
        public CalendarDay build() {
            return new CalendarDay(day, serviceCode, serviceColor);
        }
    }
}
