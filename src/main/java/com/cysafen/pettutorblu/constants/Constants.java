package com.cysafen.pettutorblu.constants;

/**
 * Shared constants of the device and training screens. The group titles of their lists are in
 * KeyConstants.
 */
public interface Constants {
}
