package ru.jalsatix.otdam.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One map tile: column x by longitude, row y by latitude, at the zoom of its batch. Tiles are
 * equal by x and y, as the tile cache looks them up.
 */
public class TileDTO implements Serializable {

    private int x;
    private int y;
    private List<PlaceDTO> places = new ArrayList<>();

    public TileDTO(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public List<PlaceDTO> getPlaces() {
        return places;
    }

    public void setPlaces(List<PlaceDTO> places) {
        this.places = places;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TileDTO && x == ((TileDTO) o).x && y == ((TileDTO) o).y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }
}
