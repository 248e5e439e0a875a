/*
 * Keeps a reference to the fragment given at construction and defines no other behaviour.
 */
package com.cq.icity.business;

import com.cq.icity.layout.base.BaseFragment;

public class WebAppInterface {
	
	private  BaseFragment baseFragment;
	
	public WebAppInterface(BaseFragment baseFragment){
		this.baseFragment = baseFragment;
	}


}
