/*
 * Disk states; @JsonValue makes Jackson write each constant as its lowercase string, for example
 * "rebuilding".
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;

public enum HddStatusEnum
{
	OK("ok"),
	FAILED("failed"),
	MISSING("missing"),
	REBUILDING("rebuilding");

	private final String name;

	private HddStatusEnum(String name)
	{
		this.name = name;
	}

	@JsonValue
	@Override
	public String toString()
	{
		return name;
	}
}
