/*
 * Holds the hosts, tile paths, version and layer entries read from a version answer, and turns
 * them into per-host URL lists and comma-joined URL strings. VersionXmlHandler fills hosts, paths,
 * lastVersion and layers while parsing. isValid (or hasMapAppInfo) then runs prepare, which
 * validates the input, pads hosts to four and builds one URL per host for each known layer and for
 * the 256 and 512 paths. isValid finally joins each list with commas into two String fields
 * apiece.
 */
package com.nhn.android.maps.nmapdata;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class AddressData {

	/**
	 * One layer entry from the answer; prepare reads only name, to pick the target list, and
	 * legacyPath, as the URL suffix.
	 */
	public static class VersionLayer {
		public String name;
		public String description;
		public String baseLayer;
		public String format;
		public String legacyPath;
	}

	public AddressData() {
		layers = new ArrayList<VersionLayer>(10);
	}
	
	/**
	 * Returns false with every URL field untouched when validate fails. Layers with a null or
	 * unrecognised name are skipped. When two layers share a name, the later one's list replaces
	 * the earlier one. A list whose layer never appears stays null or keeps the value from a
	 * previous call.
	 */
	public boolean prepare() {
		if (!validate()) {
			return false;
		}
		
		for (int i = 0; i < layers.size(); i++) {
			VersionLayer layer = layers.get(i);
			if (layer.name == null) {
				continue;
			}
			
			if (layer.name.equals("bl_vc_hb")) {
				blVcHbUrls = buildLayerUrls(layer, pathLegacy256);
				continue;
			} 
			
			if (layer.name.equals("ol_st_hb")) {
				olStHbUrls = buildLayerUrls(layer, pathLegacy256);
				continue;
			}
				
			if (layer.name.equals("bl_st_bg")) {
				blStBgUrls = buildLayerUrls(layer, pathLegacy256);
				continue;
			}
				
			if (layer.name.equals("ol_bc_hb")) {
				olBcHbUrls = buildLayerUrls(layer, pathLegacy256);
				continue;
			}
			
			if (layer.name.equals("ol_pn_rd")) {
				olPnRdUrls = buildLayerUrls(layer, pathLegacy256);
				continue;
			}
		}
        // The traffic list ignores hosts and is always the four fixed addresses from buildRtsUrls.
        rtsUrls = buildRtsUrls();
        path256Urls = buildUrls(path256);
        path512Urls = buildUrls(path512);
        
		return true;
	}

    /**
     * Runs prepare and fills the comma-joined URL fields from its lists. False when the answer
     * has no host or no last_version.
     */
    public boolean isValid() {
        if (!prepare()) {
            return false;
        }
        baseMapUrl = vectorUrl = join(blVcHbUrls);
        hybridMapUrl = overlayUrl = join(olStHbUrls);
        satelliteMapUrl = satelliteUrl = join(blStBgUrls);
        trafficMapUrl = trafficUrl = join(rtsUrls);
        bicycleMapUrl = bicycleUrl = join(olBcHbUrls);
        overlayMapUrl = panoramaUrl = join(olPnRdUrls);
        mergedVersion = oneTileUrl = join(path256Urls);
        mergedHDVersion = auxiliaryUrl = join(path512Urls);
        return true;
    }

    public boolean hasMapAppInfo() {
        return isValid();
    }

    /**
     * A null list gives null and an empty list gives an empty string; [a, b] gives "a,b".
     */
    private static String join(ArrayList<String> urls) {
        return urls == null ? null : TextUtils.join(",", urls);
    }

    /**
     * Fails only on an empty host list or an empty lastVersion; empty tile paths are logged but
     * still pass. Padding repeats the first host until there are four, e.g. [h1, h2] becomes [h1,
     * h2, h1, h1], so each host-based list gets at least four entries. The padding stays in hosts,
     * so later calls add nothing.
     */
    private boolean validate() {
        if (hosts.size() < 1 || TextUtils.isEmpty(lastVersion)) {
            Log.e("NMapVersionData", "hosts=" + hosts + "lastVersion=" + lastVersion);
            return false;
        }
        if (TextUtils.isEmpty(path256) || 
            TextUtils.isEmpty(path512) ||
            TextUtils.isEmpty(pathLegacy256)
        		) {
			Log.e("NMapVersionData", "path256=" + path256 + ", path512=" + path512 + "pathLegacy256="  +pathLegacy256 + ", pathLegacy512=" + pathLegacy512);
        }
        if (hosts.size() < 4) {
            while (hosts.size() < 4) {
                hosts.add(hosts.get(0));
            }
        }
        return true;
    }
    
	private ArrayList<String> buildLayerUrls(VersionLayer layer, String basePath) { 
        ArrayList<String> layerUrls = new ArrayList<String>(hosts.size());
        for (int i = 0; i < hosts.size(); i ++) {
            String host = hosts.get(i);
            String url = "http://" + host + basePath + layer.legacyPath + "/";
            layerUrls.add(url);
        }
        return layerUrls;
    }
	
    private ArrayList<String> buildUrls(String pathNoLegacy) {
        ArrayList<String> pathUrls = new ArrayList<String>(hosts.size());
        for (int i = 0; i < hosts.size(); i ++) {
            String host = hosts.get(i);
            String url = "http://" + host + pathNoLegacy + "/" + lastVersion;
            pathUrls.add(url);
        }
        return pathUrls;
    }

    private ArrayList<String> buildRtsUrls() {
        ArrayList<String> pathUrls = new ArrayList<String>(hosts.size());
        
        pathUrls.add("http://tile1.example/rts/wmts/");
        pathUrls.add("http://tile2.example/rts/wmts/");
        pathUrls.add("http://tile3.example/rts/wmts/");
        pathUrls.add("http://tile4.example/rts/wmts/");

        return pathUrls;
    }
    
	public final ArrayList<String> hosts = new ArrayList<String>(4);
	public String path256;
	public String path512;
	public String pathLegacy256;
	public String pathLegacy512;
	public String lastVersion;
	
	public final ArrayList<VersionLayer> layers;
    
    public ArrayList<String> blVcHbUrls;
    public ArrayList<String> olStHbUrls;
    public ArrayList<String> blStBgUrls;
    public ArrayList<String> olBcHbUrls;
    public ArrayList<String> olPnRdUrls;
    
	public ArrayList<String> path256Urls;
	public ArrayList<String> path512Urls;
	public ArrayList<String> rtsUrls;

	public String baseMapUrl;
	public String hybridMapUrl;
	public String satelliteMapUrl;
	public String trafficMapUrl;
	public String overlayMapUrl;
	public String bicycleMapUrl;
	public String mergedVersion;
	public String mergedHDVersion;

	public String vectorUrl;
	public String overlayUrl;
	public String satelliteUrl;
	public String trafficUrl;
	public String bicycleUrl;
	public String panoramaUrl;
	public String oneTileUrl;
	public String auxiliaryUrl;
}
