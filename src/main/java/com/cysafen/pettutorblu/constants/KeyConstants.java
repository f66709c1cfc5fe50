package com.cysafen.pettutorblu.constants;

import java.util.Arrays;
import java.util.List;

/**
 * Group titles of the expandable lists, in the order of their adapters' group positions.
 */
public interface KeyConstants {

    /** Device list: G2 feeders, G3 units, G2 clickers. */
    List<String> HEADER_LIST = Arrays.asList("Feeders", "PetTutor G3 Devices", "Clickers");

    /** Training list: G2 feeders, G3 units, G2 clickers, clickers in clicker mode (no title). */
    List<String> HEADER_LIST_TRAINING = Arrays.asList("Feeders", "PetTutor G3 Devices", "Clickers", "");
}
