/*
 * Pairs a topic configuration with the name of one event source; both are fixed at construction,
 * and toString leaves out whichever is null.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.MoreObjects;

public class Topic {

    private TopicConfig topicConfig;
    private String sourceName;

    public Topic(TopicConfig topicConfig, String sourceName) {
        this.topicConfig = topicConfig;
        this.sourceName = sourceName;
    }

    public TopicConfig getTopicConfig() {
        return topicConfig;
    }

    public String getSourceName() {
        return sourceName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Topic.class)
                .add("topicConfig", topicConfig)
                .add("source", sourceName)
                .omitNullValues()
                .toString();
    }

}
