/*
 * Serializable batch of map tiles at one zoom level under one filter string. Until it is replaced
 * through setTiles, the tile set is a LinkedHashSet, which keeps insertion order and drops tiles
 * that are equal by x and y.
 */
package ru.jalsatix.otdam.model;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class TileBatchDTO implements Serializable {

    private double zoom;
    private String filter;
    private Set<TileDTO> tiles = new LinkedHashSet<>();

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Set<TileDTO> getTiles() {
        return tiles;
    }

    public void setTiles(Set<TileDTO> tiles) {
        this.tiles = tiles;
    }
}
