/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the level of a validation
 * message; an Error leaves its data entity out of the operation.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
