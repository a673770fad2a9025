/*
 * Builds an AddressModel from a version answer as a SAX handler: lookupXmlEnum maps an element
 * name to a VersionTag constant, whose startElement and endElement then act on the model. When a
 * value element ends, its text is stored in the model's data or in its error info. A layer start
 * adds a new layer entry, and an error start creates fresh error info. startDocument creates a new
 * model and ElementListener, so each parse begins empty. Constant names such as layer___name have
 * the same parent___child shape that ElementListener.getPath(1) produces.
 */
package com.nhn.android.maps.nmapdata;

import android.text.TextUtils;

import com.nhn.android.maps.nmapmodel.AddressModel;
import com.nhn.android.maps.nmapmodel.NMapError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class VersionXmlHandler extends NmapSaxHandler<AddressModel> {

    /**
     * hasContent is what startElement returns to the base handler: true for the value tags, false
     * for the two containers layer and error.
     */
    private enum VersionTag implements NmapSaxHandler.XmlEnum<AddressModel> {
        /**
         * Each non-empty host is appended, so hosts keep document order and repeats are kept.
         */
        host(true) {
            @Override
            public void setValue(AddressModel addressModel, String value) {
                if (addressModel == null || TextUtils.isEmpty(value)) {
                    return;
                }
                addressModel.data.hosts.add(value);
            }
        },
        /**
         * The path and version tags ignore empty text; when a tag repeats, the last non-empty
         * value wins.
         */
        path_256(true) {
            @Override
            public void setValue(AddressModel addressModel, String value) {
                if (addressModel == null || TextUtils.isEmpty(value)) {
                    return;
                }
                addressModel.data.path256 = value;
            }
        },
        path_512(true) {
            @Override
            public void setValue(AddressModel addressModel, String value) {
                if (addressModel == null || TextUtils.isEmpty(value)) {
                    return;
                }
                addressModel.data.path512 = value;
            }
        },
        path_legacy_256(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null || TextUtils.isEmpty(value)) {
                    return;
                }
                data.data.pathLegacy256 = value;
            }
        },
        path_legacy_512(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null || TextUtils.isEmpty(value)) {
                    return;
                }
                data.data.pathLegacy512 = value;
            }
        },
        last_version(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null || TextUtils.isEmpty(value)) {
                    return;
                }
                data.data.lastVersion = value;
            }
        },
        /**
         * Each layer start appends a new entry, and the layer___ tags after it write into that
         * entry, so child values go to the layer opened most recently.
         */
        layer(false) {
            @Override
            public boolean onStart(AddressModel data, Attributes attr) {
                if (data != null) {
                    AddressData.VersionLayer lastLayer = new AddressData.VersionLayer();
                    data.data.layers.add(lastLayer);
                }
                return hasContent;
            }
        },
        /**
         * Unlike the plain value tags, the layer fields accept empty text. If no layer entry
         * exists yet, the value is dropped.
         */
        layer___name(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null) {
                    return;
                }
                Object last = getLastLayer(data);
                if (last != null && last instanceof AddressData.VersionLayer) {
                    AddressData.VersionLayer lastLayer = (AddressData.VersionLayer) last;
                    lastLayer.name = value;
                }
            }
        },
        layer___desc(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null) {
                    return;
                }
                Object last = getLastLayer(data);
                if (last != null && last instanceof AddressData.VersionLayer) {
                    AddressData.VersionLayer lastLayer = (AddressData.VersionLayer) last;
                    lastLayer.description = value;
                }
            }
        },
        layer___baseLayer(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null) {
                    return;
                }
                Object last = getLastLayer(data);
                if (last != null && last instanceof AddressData.VersionLayer) {
                    AddressData.VersionLayer lastLayer = (AddressData.VersionLayer) last;
                    lastLayer.baseLayer = value;
                }
            }
        },
        layer___format(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null) {
                    return;
                }
                Object last = getLastLayer(data);
                if (last != null && last instanceof AddressData.VersionLayer) {
                    AddressData.VersionLayer lastLayer = (AddressData.VersionLayer) last;
                    lastLayer.format = value;
                }
            }
        },
        layer___legacy_path(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data == null) {
                    return;
                }
                Object last = getLastLayer(data);
                if (last != null && last instanceof AddressData.VersionLayer) {
                    AddressData.VersionLayer lastLayer = (AddressData.VersionLayer) last;
                    lastLayer.legacyPath = value;
                }
            }
        },
        /**
         * Starting an error element replaces any error info, dropping a code or message set
         * earlier in the document.
         */
        error(false) {
            @Override
            public boolean onStart(AddressModel data, Attributes attr) {
                data.errInfo = new NMapError();
                return hasContent;
            }
        },
        /**
         * The error value tags create error info on first use, so they work with or without an
         * enclosing error element. Code text goes through PlacemarkParser.parseIntOrZero, so
         * "404x" stores 404 and non-numeric text stores 0.
         */
        code(true) {
            @Override
			public void setValue(AddressModel data, String value) {
                if (data.errInfo == null) {
                    data.errInfo = new NMapError();
                }
                data.errInfo.code = PlacemarkParser.parseIntOrZero(value);
			}
        },
        displayMsg(true) {
            @Override
			public void setValue(AddressModel data, String value) {
                if (data.errInfo == null) {
                    data.errInfo = new NMapError();
                }
                data.errInfo.message = value;
			}
        },
        error_code(true) {
            @Override
			public void setValue(AddressModel data, String value) {
                if (data.errInfo == null) {
                    data.errInfo = new NMapError();
                }
                data.errInfo.code = PlacemarkParser.parseIntOrZero(value);
			}
        },
        message(true) {
            @Override
            public void setValue(AddressModel data, String value) {
                if (data.errInfo == null) {
                    data.errInfo = new NMapError();
                }
                data.errInfo.message = value;
            }
        };
        
        /**
         * Null for a null model or when there are no layers yet; otherwise the entry added by the
         * latest layer start.
         */
        private static Object getLastLayer(AddressModel data) {
            if (data == null) {
                return null;
            }
            
            ArrayList<? extends Object> layers = data.data.layers;
            if (layers.size() == 0) {
                return null;
            }
            
            return layers.get(layers.size() - 1);
        }
        
        /**
         * Called at the end of an element with the element's text content.
         */
        @Override
        public void endElement(AddressModel data, String value) {
            setValue(data, value);
        }
        
        /**
         * Does nothing by default, so layer and error ignore the text handed to endElement.
         */
        public void setValue(AddressModel data, String value) {
        }

        @Override
        public boolean startElement(AddressModel data, Attributes attr) {
            return onStart(data, attr);
        }

        /**
         * Default start action for the value tags: it changes nothing in the model and only
         * reports hasContent.
         */
        public boolean onStart(AddressModel data, Attributes attr) {
            return hasContent;
        }

        protected final boolean hasContent;
        
        /**
         * Keys are the constants' toString values, which default to their names, so overriding
         * toString in a constant would change its key. The map can be filled here because enum
         * constants are created before later static fields.
         */
        private static final Map<String, VersionTag> elementMap = new HashMap<String, VersionTag>();
        static {
            for (VersionTag tag : VersionTag.values()) {
                elementMap.put(tag.toString(), tag);
            }
        }
        
        private VersionTag(boolean hasContent) {
            this.hasContent = hasContent;
        }
    }
    
	@Override
    public void startDocument() throws SAXException {
		super.startDocument();
		
		result = new AddressModel();
		listener = new ElementListener();
    }

    
    @Override
    public XmlEnum<AddressModel> lookupXmlEnum(String elementName) {
        // Null for any element name with no matching constant.
        return VersionTag.elementMap.get(elementName);
    }
}
