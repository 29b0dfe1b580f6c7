/*
 * Checks how Feature JSON becomes a Feature subclass through a Gson instance that has
 * Feature.FeatureDeserializer registered. It also checks that the result survives a round trip
 * through an Android Parcel. Each test parses a literal string with parse. The parcel tests write
 * the feature with writeParcelable, rewind the parcel and read it back with Feature's class
 * loader. Robolectric supplies a working Parcel on the JVM.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Feature JSON as the config sends it: required and optional fields, unknown values, parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class FeatureModelTest {
    /**
     * Parsing goes through FeatureDeserializer, so feature_type chooses the subclass: 999 gives
     * UnknownFeature and 2 gives ButtonContainer in the tests below.
     */
    private final Gson _gson = new GsonBuilder().registerTypeAdapter(Feature.class, new Feature.FeatureDeserializer()).create();

    private Feature parse(String json) {
        return _gson.fromJson(json, Feature.class);
    }

    @Test
    public void unknownValuesAndMissingOptionalFieldsStillGiveAFeature() {
        // Both 999 and 42 lie outside the known types. parent_id, image and settings are left out,
        // so the test expects a null _type, the NONE detail type, parent 0 and a single deep link
        // made of the id as text.
        Feature feature = parse("{\"feature_id\": 7, \"name\": \"New\", \"feature_type\": 999, \"display_type\": 2,"
                + " \"display_order\": 1, \"detail_display_type\": 42}");
        assertTrue(feature instanceof UnknownFeature);
        assertNull(feature._type);
        assertEquals(Feature.DetailDisplayType.NONE, feature._detailDisplayType);
        assertEquals(0, feature._parent);
        assertEquals("7", feature._deepLinks.get(0));
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(feature, 0);
        // Rewinding to 0 is needed before reading back; otherwise the read starts after the
        // written data.
        parcel.setDataPosition(0);
        Feature copy = parcel.readParcelable(Feature.class.getClassLoader());
        assertEquals(feature._name, copy._name);
    }

    @Test
    public void missingRequiredFieldIsRejected() {
        // The only field missing here is name, so name counts as required and its absence must
        // throw rather than yield a partial Feature.
        assertThrows(JsonParseException.class, () -> parse("{\"feature_id\": 7, \"feature_type\": 7, \"display_type\": 2,"
                + " \"display_order\": 1, \"detail_display_type\": 1}"));
    }

    @Test
    public void parcelRoundTripKeepsTheSubclassAndItsSettings() {
        // display_type 10 maps to BOTTOM_NAV. The six-digit text_color FF0000 is expected back as
        // the opaque ARGB int 0xFFFF0000 in _colors._foreground.
        Feature feature = parse("{\"feature_id\": 12, \"name\": \"Nav\", \"feature_type\": 2, \"display_type\": 10,"
                + " \"display_order\": 3, \"detail_display_type\": 1, \"parent_id\": 4, \"image\": \"http://127.0.0.1/x.png\","
                + " \"settings\": {\"tile_number_across\": 3, \"text_color\": \"FF0000\", \"tile_view\": {\"text\": false}}}");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(feature, 0);
        parcel.setDataPosition(0);
        // The read is typed as ButtonContainer, so the test also proves the parcel restores the
        // subclass and not just a base Feature.
        ButtonContainer copy = parcel.readParcelable(Feature.class.getClassLoader());
        assertEquals(feature, copy);
        assertEquals(3, copy._tileViewNumberAcross);
        assertEquals(Integer.valueOf(0xFFFF0000), copy._colors._foreground);
        assertEquals(false, copy._tileViewSettings.hasText);
        assertEquals(Feature.DisplayType.BOTTOM_NAV, copy._displayType);
    }
}
