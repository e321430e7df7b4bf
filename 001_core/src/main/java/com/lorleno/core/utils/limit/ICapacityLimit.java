package com.lorleno.core.utils.limit;

/**
 * 
 * ICapacityLimit
 *
 *
 */
public interface ICapacityLimit extends ILimit {

}
