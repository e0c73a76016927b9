package net.garvotia.itineraries.data.cloud

import java.lang.reflect.Type
import net.garvotia.itineraries.data.model.TransitModes
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Writes a [TransitModes] query parameter as its modes joined by commas, e.g. "TRAM,BUS,WALK".
 */
class TransitModesConverterFactory : Converter.Factory() {

    override fun stringConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, String>? {
        if (type != TransitModes::class.java) return null
        return Converter<TransitModes, String> { modes -> modes.iterator().joinToString(",") }
    }

    companion object {
        fun create() = TransitModesConverterFactory()
    }
}
