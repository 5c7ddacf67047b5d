/*
 * Holds the qualified names of CXL elements, all in the single namespace NS. Each *-list name is a
 * container whose entries carry the matching singular name. CXLImporter compares only local parts,
 * so the namespace URI does not limit what it reads.
 */
package nlk.xml.util;

import javax.xml.namespace.QName;

/**
 * The element names of CXL, the XML form of concept maps and their parts.
 */
public class CXLNamespace
{
    public static final String NS = "urn:nlk:cxl";

    public static final QName CMAP = new QName(NS, "cmap");
    public static final QName RES_META = new QName(NS, "res-meta");
    public static final QName TITLE = new QName(NS, "title");
    public static final QName DESCRIPTION = new QName(NS, "description");
    public static final QName MAP = new QName(NS, "map");
    public static final QName CONCEPT_LIST = new QName(NS, "concept-list");
    public static final QName CONCEPT = new QName(NS, "concept");
    public static final QName LINKING_PHRASE_LIST = new QName(NS, "linking-phrase-list");
    public static final QName LINKING_PHRASE = new QName(NS, "linking-phrase");
    public static final QName CONNECTION_LIST = new QName(NS, "connection-list");
    public static final QName CONNECTION = new QName(NS, "connection");
    public static final QName CONCEPT_APPEARANCE_LIST = new QName(NS, "concept-appearance-list");
    public static final QName CONCEPT_APPEARANCE = new QName(NS, "concept-appearance");
    public static final QName LINKING_PHRASE_APPEARANCE_LIST = new QName(NS, "linking-phrase-appearance-list");
    public static final QName LINKING_PHRASE_APPEARANCE = new QName(NS, "linking-phrase-appearance");
    public static final QName CONNECTION_APPEARANCE_LIST = new QName(NS, "connection-appearance-list");
    public static final QName CONNECTION_APPEARANCE = new QName(NS, "connection-appearance");
    /**
     * Holds attribute elements applied to the map's selected graphical representation as a whole.
     */
    public static final QName MAP_STYLE = new QName(NS, "map-style");
    /**
     * A styling entry under an appearance or map-style, carrying name, type and value attributes;
     * the type selects how value is decoded.
     */
    public static final QName ATTRIBUTE = new QName(NS, "attribute");
    public static final QName ANNOTATIONS = new QName(NS, "annotations");
}
