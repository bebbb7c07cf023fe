/*
 * Stand-in for the Nextzen tile source of the vtm-mvt module, which no registry serves. Tiles are
 * Mapbox vector tiles; they are read with the served mapbox-vector-tile library and handed on as
 * map elements tagged with their layer name and properties, which is what the render theme
 * matches. A name in the chosen language replaces the plain name.
 */
package org.oscim.tiling.source.mvt;

import com.wdtinc.mapbox_vector_tile.adapt.jts.MvtReader;
import com.wdtinc.mapbox_vector_tile.adapt.jts.TagKeyValueMapConverter;
import com.wdtinc.mapbox_vector_tile.adapt.jts.model.JtsLayer;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.oscim.core.MapElement;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.source.ITileDecoder;
import org.oscim.tiling.source.UrlTileDataSourceOW;
import org.oscim.tiling.source.UrlTileSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class NextzenMvtTileSourceOW extends UrlTileSource {

    private static final String DEFAULT_URL = "https://tile.nextzen.org/tilezen/vector/v1/all";
    private static final String DEFAULT_PATH = "/{Z}/{X}/{Y}.mvt";

    public static class Builder<T extends Builder<T>> extends UrlTileSource.Builder<T> {
        private String locale = "";

        public Builder() {
            super(DEFAULT_URL, DEFAULT_PATH, 1, 17);
            keyName("api_key");
        }

        public T locale(String locale) {
            this.locale = locale;
            return self();
        }

        @Override
        public NextzenMvtTileSourceOW build() {
            return new NextzenMvtTileSourceOW(this);
        }
    }

    @SuppressWarnings("rawtypes")
    public static Builder<?> builder() {
        return new Builder();
    }

    private final String mLocale;

    protected NextzenMvtTileSourceOW(Builder<?> builder) {
        super(builder);
        mLocale = builder.locale;
    }

    @Override
    public ITileDataSource getDataSource() {
        return new UrlTileDataSourceOW(this, new MvtTileDecoder("name:" + mLocale));
    }

    static class MvtTileDecoder implements ITileDecoder {
        private final String mLocalNameKey;
        private final GeometryFactory mGeometryFactory = new GeometryFactory();
        private final MapElement mElement = new MapElement();

        MvtTileDecoder(String localNameKey) {
            mLocalNameKey = localNameKey;
        }

        @Override
        public boolean decode(Tile tile, ITileDataSink sink, InputStream is) throws IOException {
            for (JtsLayer layer : MvtReader.loadMvt(is, mGeometryFactory, new TagKeyValueMapConverter()).getLayers()) {
                float scale = Tile.SIZE / (float) layer.getExtent();
                for (Geometry geometry : layer.getGeometries()) {
                    mElement.clear();
                    mElement.tags.clear();
                    mElement.tags.add(new Tag("layer", layer.getName()));
                    Map<?, ?> properties = (Map<?, ?>) geometry.getUserData();
                    if (properties != null) {
                        for (Map.Entry<?, ?> property : properties.entrySet()) {
                            String key = String.valueOf(property.getKey());
                            if (key.equals("name") && properties.containsKey(mLocalNameKey)) continue;
                            mElement.tags.add(new Tag(key.equals(mLocalNameKey) ? "name" : key, String.valueOf(property.getValue())));
                        }
                    }
                    for (int n = 0; n < geometry.getNumGeometries(); n++)
                        addGeometry(geometry.getGeometryN(n), scale);
                    if (mElement.getNumPoints() > 0) sink.process(mElement);
                }
            }
            return true;
        }

        private void addGeometry(Geometry geometry, float scale) {
            if (geometry instanceof Point) {
                mElement.startPoints();
                addCoordinates(geometry.getCoordinates(), scale, false);
            } else if (geometry instanceof LineString) {
                mElement.startLine();
                addCoordinates(geometry.getCoordinates(), scale, false);
            } else if (geometry instanceof Polygon) {
                Polygon polygon = (Polygon) geometry;
                mElement.startPolygon();
                addCoordinates(polygon.getExteriorRing().getCoordinates(), scale, true);
                for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                    mElement.startHole();
                    addCoordinates(polygon.getInteriorRingN(h).getCoordinates(), scale, true);
                }
            }
        }

        private void addCoordinates(Coordinate[] coordinates, float scale, boolean ring) {
            int n = ring ? coordinates.length - 1 : coordinates.length;
            for (int i = 0; i < n; i++)
                mElement.addPoint((float) coordinates[i].x * scale, (float) coordinates[i].y * scale);
        }
    }
}
