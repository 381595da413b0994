/*
 * Cycles through three barcode format names in the order QR_CODE, PDF_417, CODE_128, then starts
 * again.
 */
package com.dm.dmbook5.qr;

public class FormatSwitcher {
public static final String CODE_128="CODE_128";
public static final String PDF_417="PDF_417";
public static final String QR_CODE="QR_CODE";

int position=0;

public FormatSwitcher(){
	
}

public String getNext(){
	String result=QR_CODE;
	switch(position){
	case 0: result=QR_CODE;
	break;
	case 1: result=PDF_417;
	break;
	case 2: result=CODE_128;
	break;
	}
	position++;
	if (position>2) {position=0;}
	return result;
}

/**
 * True before the first getNext call and right after getNext has returned CODE_128.
 */
public boolean code128(){
	return position==0;
}

}
