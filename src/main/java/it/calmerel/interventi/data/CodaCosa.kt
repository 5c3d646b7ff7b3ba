/*
 * Seven action kinds: three for chiamate, two manutenzione, upload, timbratura.
 */
package it.calmerel.interventi.data

enum class CodaCosa {
    CHIAMATA_ACCETTA,
    CHIAMATA_RIFIUTA,
    CHIAMATA_CHIUDI,
    UPLOAD_BUONO,
    MANUTENZIONE_ACCETTA,
    MANUTENZIONE_CHIUDI,
    TIMBRATURA_CHIUDI
}
