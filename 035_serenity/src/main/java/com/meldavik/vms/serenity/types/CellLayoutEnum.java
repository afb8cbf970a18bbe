/*
 * Lists the supported cell layouts, each with the text it is written as in JSON and the number of
 * cells it holds; fromString looks up a text through the shared EnumUtil and returns an Optional.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum CellLayoutEnum {
    /**
     * For grid layouts the count is rows times columns, for example 4x3 gives 12; for the plus
     * forms it is the sum, for example 2+8 gives 10.
     */
    ONE_BY_ONE ("1x1", 1),
    ONE_BY_TWO ("1x2", 2),
    TWO_BY_ONE ("2x1", 2),
    TWO_BY_TWO ("2x2", 4),
    TWO_BY_THREE ("2x3", 6),
    THREE_BY_TWO ("3x2", 6),
    THREE_BY_THREE ("3x3", 9),
    FOUR_BY_THREE ("4x3", 12),
    FOUR_BY_FOUR ("4x4", 16),
    EIGHT_BY_EIGHT ("8x8", 64),
    ONE_PLUS_TWELVE ("1+12", 13),
    TWO_PLUS_EIGHT ("2+8", 10),
    THREE_PLUS_FOUR ("3+4", 7),
    ONE_PLUS_FIVE ("1+5", 6),
    ONE_PLUS_SEVEN ("1+7", 8),
    TWELVE_PLUS_ONE ("12+1", 13),
    EIGHT_PLUS_TWO ("8+2", 10),
    ONE_PLUS_FOUR_TALL ("1+4tall", 5),
    ONE_PLUS_FOUR_WIDE ("1+4wide", 5),
    INVESTIGATION ("investigation", 1),
    __INVALID ("An unknown value", 0),
    ;

    private static final EnumUtil<CellLayoutEnum> util = new EnumUtil<>( CellLayoutEnum.values() );

    private final String layoutString;
    private final int numberOfCells;

    private CellLayoutEnum(String layoutString, int numberOfCells) {
        this.layoutString = layoutString;
        this.numberOfCells = numberOfCells;
    }

    @Override
    @JsonValue
    public String toString() {
        return this.layoutString;
    }

    public static Optional<CellLayoutEnum> fromString(String stringValue) {
        return util.toEnum( stringValue );
    }

    public int getNumberOfCells() {
        return this.numberOfCells;
    }
}
