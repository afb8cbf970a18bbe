/*
 * Builds a request URI step by step on a JAX-RS UriBuilder. Each fluent call sets one query
 * parameter and returns this instance. Embed relations are collected separately and are only added
 * when build runs. Setting a parameter again replaces its earlier value.
 */
package com.meldavik.vms.reporting.util;

import com.meldavik.vms.reporting.api.Report;
import com.meldavik.vms.serenity.EmbedParamBuilder;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.query.AdvancedFilterExpressionParser;
import com.meldavik.vms.util.expressions.Operation;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTimeZone;

public class SerenityUriBuilder {
    private UriBuilder uriBuilder;
    /**
     * Stays null until the first embed call, and build checks it to decide whether to add an embed
     * parameter.
     */
    private EmbedParamBuilder embedParamBuilder;

    public SerenityUriBuilder(URI path) {
        this.uriBuilder = UriBuilder.fromUri(path);
    }

    public SerenityUriBuilder embed(SerenityRelationEnum embed) {
        if (embedParamBuilder == null) {
            this.embedParamBuilder = new EmbedParamBuilder();
        }
        this.embedParamBuilder.embed(embed);
        return this;
    }

    public SerenityUriBuilder report(Report report) {
        // A time the report lacks adds no parameter. A present one is moved to UTC first, so a
        // 10:00 start at UTC+2 is sent as 08:00 UTC.
        report.getStart().ifPresent(start->queryParam("search_start_time", start.withZone(DateTimeZone.UTC)));
        report.getEnd().ifPresent(end->queryParam("search_end_time", end.withZone(DateTimeZone.UTC)));
        return this;
    }

    public SerenityUriBuilder sort(String sort) {
        return queryParam("sort", sort);
    }

    public SerenityUriBuilder qFilter(Operation<?> filter) {
        return queryParam("q", AdvancedFilterExpressionParser.toExpression(filter));
    }

    public SerenityUriBuilder queryParam(String paramName, Object value) {
        // replaceQueryParam drops any values already set for the name, so calling sort or limit
        // twice keeps only the last value.
        this.uriBuilder = uriBuilder.replaceQueryParam(paramName, value);
        return this;
    }

    public URI build() {
        if (embedParamBuilder != null) {
            // The JSON value goes in through a template, so its braces are encoded rather than
            // read as a template.
            uriBuilder = uriBuilder.replaceQueryParam("embed", "{embed}");
            // The built embed value fills the template, and the embed parameter stays in the
            // builder afterwards.
            return uriBuilder.build(embedParamBuilder.build());
        } else {
            return uriBuilder.build();
        }
    }

    public SerenityUriBuilder limit(int pageSize) {
        return queryParam("count", pageSize);
    }
}
