package net.garvotia.equipments.data.model

enum class EquipmentType {
    BICYCLE_SHED
}
