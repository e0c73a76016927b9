package net.garvotia.schedules.domain

/**
 * Erreur quand il n'y a plus de service.
 */
class NoMoreServiceError : Exception()
