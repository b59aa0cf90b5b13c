package com.calvatix.back;

/**
 * Marks a tool's entry point.
 */
public interface IEntry {
}
