/* Stand-in for the host platform's kinds of design metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
