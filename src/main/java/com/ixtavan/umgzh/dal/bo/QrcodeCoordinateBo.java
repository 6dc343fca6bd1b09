/*
 * A box's position and size; Lombok builds only the four-argument constructor (posX, posY, width,
 * height) and no no-arg one.
 */
package com.ixtavan.umgzh.dal.bo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class QrcodeCoordinateBo {
    private Integer posX;
    private Integer posY;
    private Integer width;
    private Integer height;
}
