/*
 * Stand-in of the platform API (kd.bos.*), not the platform itself: the property class of an
 * organisation field, as MainEntityType.addField names it.
 */
package kd.bos.entity.property;

public class OrgProp {
}
