/*
 * Declares a public class in the core package with no members.
 */
package kd.ai.aicc.core;

public class AiccNotTransConstants {

}
