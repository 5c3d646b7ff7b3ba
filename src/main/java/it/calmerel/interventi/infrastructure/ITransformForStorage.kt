/*
 * Contract for an object that converts itself into its stored form T through toRoomModel.
 */
package it.calmerel.interventi.infrastructure

interface ITransformForStorage<T> {
    fun toRoomModel(): T
}
