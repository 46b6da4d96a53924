/*
 * Three ordered status levels: GOOD, WARNING and CRITICAL, in declaration order.
 */
package dev.jalnonex.encbench

enum class CellStatus { GOOD, WARNING, CRITICAL }
