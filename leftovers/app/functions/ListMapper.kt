/*
 * Function1 objects that are always one of two shared instances: UNIT_MAPPER casts its argument to
 * a nullable List and returns Unit, while THROWING_MAPPER casts its argument and then always
 * throws.
 */
package app.functions

import kotlin.jvm.internal.Lambda

class ListMapper private constructor(
    private val mapperType: MapperType
) : Lambda<Any?>(1), kotlin.jvm.functions.Function1<Any?, Any?> {
  
    /**
     * A non-null argument of the wrong type fails the cast with ClassCastException.
     */
    override fun invoke(p1: Any?): Any? =
        when (mapperType) {
            MapperType.UNIT -> {
                p1 as List<*>?
                Unit
            }
            MapperType.THROWING -> {
                p1 as MapperInput?
                throw NullPointerException()
            }
        }

    private enum class MapperType {

        UNIT, THROWING

    }

    companion object {

        val UNIT_MAPPER = ListMapper(
            MapperType.UNIT
        )

        val THROWING_MAPPER = ListMapper(
            MapperType.THROWING
        )

    }

}
